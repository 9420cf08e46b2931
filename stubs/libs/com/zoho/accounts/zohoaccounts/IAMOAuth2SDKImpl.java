// Stand-in for the sign-in library's core (not in the tree). It signs a user in against the
// accounts server at the base URL of the string resource iam_server_url (or the URL given to
// init), with the user named by the string resource iam_signin_user, as stubs/server/SIGNIN.md
// describes. Users and tokens go to the library's own database (DBHelper), tokens are read and
// refreshed by AccountsHandler, and sign-out revokes the refresh token through AccountsHandler.
package com.zoho.accounts.zohoaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zoho.accounts.zohoaccounts.networking.IAMNetworkResponse;
import com.zoho.accounts.zohoaccounts.networking.NetworkingUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class IAMOAuth2SDKImpl extends IAMOAuth2SDK {

    private static final String CURRENT_ZUID_KEY = "current_zuid";

    private static IAMOAuth2SDKImpl instance;
    static UserData currentUserData;
    static IAMTokenCallback tokenCallback;
    static EnhanceTokenCallback enhanceTokenCallback;

    final Context mContext;
    private String specialCaseScope;
    private UserData specialCaseUser;

    private IAMOAuth2SDKImpl(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized IAMOAuth2SDKImpl getInstance(Context context) {
        if (instance == null) {
            instance = new IAMOAuth2SDKImpl(context);
        }
        return instance;
    }

    static void setTokenCallback(IAMTokenCallback callback) {
        tokenCallback = callback;
    }

    /**
     * Reads the client id, redirect URL and accounts server URL from the app's string resources
     * c_id, redir_url and iam_server_url.
     */
    public void init(String scopes, boolean isMigration) {
        IAMConfig.getInstance().init(getStringResource("c_id"), getStringResource("iam_server_url"),
                getStringResource("redir_url"), scopes);
    }

    public void init(String cid, String accountsUrl, String redirectUrl, String scopes, boolean isMigration) {
        IAMConfig.getInstance().init(cid, accountsUrl, redirectUrl, scopes);
    }

    private String getStringResource(String name) {
        int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
        return id == 0 ? null : mContext.getString(id);
    }

    public UserData getCurrentUser() {
        if (currentUserData == null) {
            String zuid = PreferenceStore.getPlainString(mContext, CURRENT_ZUID_KEY);
            if (zuid != null) {
                currentUserData = getUser(zuid);
            }
        }
        return currentUserData;
    }

    public void setCurrentUser(UserData user) {
        currentUserData = user;
        if (user == null) {
            PreferenceStore.removeKey(mContext, CURRENT_ZUID_KEY);
        } else {
            PreferenceStore.putPlainString(mContext, CURRENT_ZUID_KEY, user.getZuid());
        }
    }

    void setCurrentUserForInstance(UserData user) {
        setCurrentUser(user);
    }

    public boolean isUserSignedIn() {
        return getCurrentUser() != null;
    }

    public UserData getUser(String zuid) {
        return DBHelper.getInstance(mContext).getUser(zuid);
    }

    String getAccountsBaseURL(UserData user) {
        if (user != null && user.getAccountsBaseURL() != null && !user.getAccountsBaseURL().isEmpty()) {
            return user.getAccountsBaseURL();
        }
        return IAMConfig.getInstance().getBaseUrl();
    }

    String getRefreshToken(String zuid) {
        InternalIAMToken token = DBHelper.getInstance(mContext).getToken(zuid, "RT");
        return token == null ? null : token.getToken();
    }

    String getClientSecret(String zuid) {
        InternalIAMToken token = DBHelper.getInstance(mContext).getToken(zuid, "CS");
        return token == null ? null : token.getToken();
    }

    void setRefreshToken(String zuid, String refreshToken, String scopes) {
        DBHelper.getInstance(mContext).addToken(zuid, "RT", refreshToken, scopes, -1L);
    }

    void setClientSecret(String zuid, String clientSecret) {
        DBHelper.getInstance(mContext).addToken(zuid, "CS", clientSecret, null, -1L);
    }

    void addAccessToken(String zuid, String scopes, String accessToken, long expiry) {
        DBHelper.getInstance(mContext).addToken(zuid, "AT", accessToken, scopes, expiry);
    }

    void updateUserScope(UserData user, String scopes) {
        user.setCurrScopes(scopes);
        DBHelper.getInstance(mContext).updateScopes(user.getZuid(), scopes);
    }

    boolean forceOpenUnconfirmedUser() {
        return false;
    }

    void setSpecialCaseScope(String scopes) {
        specialCaseScope = scopes;
    }

    void setSpecialCaseUser(UserData user) {
        specialCaseUser = user;
    }

    /**
     * No account chooser here: the user of iam_signin_user is signed in against the server.
     */
    public void presentAccountChooser(Activity activity, IAMTokenCallback callback) {
        presentLoginScreen(callback, null);
    }

    void presentLoginScreen(final IAMTokenCallback callback, Map<String, String> extras) {
        if (callback != null) {
            callback.onTokenFetchInitiated();
        }
        final String baseUrl = getAccountsBaseURL(null);
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("grant_type", "local_signin");
            params.put("username", String.valueOf(getStringResource("iam_signin_user")));
            params.put("client_id", String.valueOf(IAMConfig.getInstance().getCid()));
            params.put("scope", String.valueOf(IAMConfig.getInstance().getInitScopes()));
            IAMNetworkResponse response = NetworkingUtil.Companion.getInstance(mContext)
                    .post(URLUtils.getIAMOAuthTokenURL(baseUrl), params, Util.getHeaderParam(mContext));
            new Handler(Looper.getMainLooper()).post(() -> setOAuthTokenFromAuthToken(response, baseUrl, callback));
        }).start();
    }

    IAMNetworkResponse callToFetchOAuthTokenFromAuthToken(String accountsBaseURL, String appName, String authToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "authtoken");
        params.put("authtoken", authToken);
        params.put("app_name", appName);
        params.put("client_id", String.valueOf(IAMConfig.getInstance().getCid()));
        params.put("scope", String.valueOf(IAMConfig.getInstance().getInitScopes()));
        return NetworkingUtil.Companion.getInstance(mContext)
                .post(URLUtils.getIAMOAuthTokenURL(accountsBaseURL), params, Util.getHeaderParam(mContext));
    }

    public void getOAuthTokenForAuthToken(String appName, String authToken, String accountsBaseURL, IAMTokenCallback callback) {
        new Thread(() -> {
            IAMNetworkResponse response = FetchOAuthTokenFromAuthTokenKt.fetchOAuthTokenFromAuthToken(this, accountsBaseURL, appName, authToken);
            new Handler(Looper.getMainLooper()).post(() ->
                    SetOAuthTokenFromAuthTokenResponseKt.setOAuthTokenFromAuthTokenResponse(this, response, accountsBaseURL, callback));
        }).start();
    }

    /**
     * Stores the user and tokens of a sign-in response, makes the user current and hands the
     * access token, or the server's error, to the callback.
     */
    void setOAuthTokenFromAuthToken(IAMNetworkResponse response, String accountsBaseURL, IAMTokenCallback callback) {
        sendTokenToApp(storeSignIn(response, accountsBaseURL), callback);
    }

    private IAMToken storeSignIn(IAMNetworkResponse response, String accountsBaseURL) {
        if (response == null || !response.isSuccess()) {
            IAMErrorCodes error = response == null ? IAMErrorCodes.NETWORK_ERROR : response.getIamErrorCodes();
            return new IAMToken(error);
        }
        JSONObject json = (JSONObject) response.getResponse();
        if (!json.has("access_token")) {
            return new IAMToken(Util.getErrorCode(json.optString("error", IAMErrorCodes.general_error.getName())));
        }
        JSONObject userJson = json.optJSONObject("user");
        if (userJson == null || userJson.optString("ZUID").isEmpty()) {
            return new IAMToken(IAMErrorCodes.invalid_json_response);
        }
        String scopes = DBHelper.getOrderedScopes(json.optString("scope", IAMConfig.getInstance().getInitScopes()));
        UserData user = new UserData(userJson.optString("ZUID"), userJson.optString("Email"),
                userJson.optString("Display_Name"), false, json.optString("location", null), scopes,
                accountsBaseURL, true);
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        dbHelper.addUser(user);
        long expiry = System.currentTimeMillis() + json.optLong("expires_in");
        addAccessToken(user.getZuid(), scopes, json.optString("access_token"), expiry);
        setRefreshToken(user.getZuid(), json.optString("refresh_token"), scopes);
        if (json.has("client_secret")) {
            setClientSecret(user.getZuid(), json.optString("client_secret"));
        }
        setCurrentUser(user);
        return new IAMToken(new InternalIAMToken(json.optString("access_token"), expiry, scopes));
    }

    void sendTokenToApp(IAMToken token, IAMTokenCallback callback) {
        if (callback == null) {
            return;
        }
        if (token != null && token.getStatus() == IAMErrorCodes.OK) {
            callback.onTokenFetchComplete(token);
        } else {
            callback.onTokenFetchFailed(token == null ? IAMErrorCodes.general_error : token.getStatus());
        }
    }

    void sendTokenToApp(IAMToken token, EnhanceTokenCallback callback) {
        if (callback == null) {
            return;
        }
        if (token != null && token.getStatus() == IAMErrorCodes.OK) {
            callback.onTokenFetchComplete(token);
        } else {
            callback.onTokenFetchFailed(token == null ? new IAMToken(IAMErrorCodes.general_error) : token);
        }
    }

    /**
     * Blocking: must run off the main thread when the token needs a refresh.
     */
    public IAMToken getToken(UserData user) {
        return GetTokenFromInstanceKt.getTokenFromInstance(this, user);
    }

    /**
     * The local server grants every scope at sign-in, so enhancing hands back the user's token.
     */
    public void enhanceToken(String deviceVerifyToken, UserData user, EnhanceTokenCallback callback) {
        enhanceTokenCallback = callback;
        new Thread(() -> {
            IAMToken token = GetTokenFromInstanceKt.getTokenFromInstance(this, user);
            new Handler(Looper.getMainLooper()).post(() -> SendEnhancedTokenToAppKt.sendEnhancedTokenToApp(this, token));
        }).start();
    }

    public String transformURL(String url) {
        return url;
    }

    /**
     * This stand-in signs in without a browser redirect, so there is nothing to take over.
     */
    public void handleRedirection(Activity activity) {
    }

    void startChromeTabActivity(String url, int urlFor) {
        Intent intent = new Intent(mContext, ChromeTabActivity.class);
        intent.putExtra("com.zoho.accounts.url", url);
        intent.putExtra("com.zoho.accounts.url_for", urlFor);
        intent.putExtra("com.zoho.accounts.color", IAMConfig.getInstance().getChromeTabColor());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new ChromeTabUtil().startActivityOfChromeTab(intent, mContext);
    }

    void logoutAndRemove(UserData user, OnLogoutListener listener) {
        AccountsHandler.getInstance(mContext).revoke(false, user, listener);
    }

    /**
     * Revokes the refresh token on the server; the user is removed locally even when the server
     * cannot be reached.
     */
    public void logoutAndRemoveCurrentUser(OnLogoutListener listener) {
        UserData user = getCurrentUser();
        if (user == null) {
            if (listener != null) {
                listener.onLogoutSuccess();
            }
            return;
        }
        logoutAndRemove(user, listener);
    }
}

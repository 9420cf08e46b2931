/*
 * Adapts the IAM OAuth SDK to the app's CreatorOAuthProvider interface through one shared
 * instance, INSTANCE. Setup goes through either init, which relies on the SDK's default setup, or
 * initWithBaseURL, which picks a client ID, scopes and URL scheme from the configured accounts
 * domain. Once initWithBaseURL has run, later init calls do nothing. Token calls
 * (presentAccountChooser, enhanceToken, getToken) pass SDK results back to the caller on the UI
 * thread and convert SDK error codes with getCreatorErrorCodeMapping. changeToCNSetup records a
 * China-login flag that transformURL reads later to skip URL transformation.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.zoho.accounts.zohoaccounts.EnhanceTokenCallback
import com.zoho.accounts.zohoaccounts.IAMConfig
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.accounts.zohoaccounts.IAMToken
import com.zoho.accounts.zohoaccounts.IAMTokenCallback
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator

class OAuthWithSSOImpl private constructor() : CreatorOAuthProvider {

    /**
     * Set by initWithBaseURL and never cleared, so every later init call becomes a no-op.
     */
    private var isInitializedWithCustomAccountsURL = false
    /**
     * True only after initWithBaseURL chose the local or staging client ID; changeToCNSetup reads
     * it.
     */
    private var isLocalOrCsezClientId = false
    /**
     * Stored by changeToCNSetup; while true, transformURL returns URLs unchanged instead of
     * passing them to the SDK.
     */
    private var isChinaUserLoggedIn = false

    companion object {
        /**
         * The constructor is private, so this is the only instance and the three flags above are
         * shared by all callers.
         */
        val INSTANCE: CreatorOAuthProvider = OAuthWithSSOImpl()
    }

    /**
     * @suppress
     */
    override fun init(context: Context) {
        // Skips default setup once a custom accounts URL is set, so init cannot replace the client
        // ID and URL chosen by initWithBaseURL.
        if (isInitializedWithCustomAccountsURL.not()) {
            IAMOAuth2SDK.getInstance(context).init(ZCreatorApplication.delegate.oAuthScopes, false)
            IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
            isLocalOrCsezClientId = false
        }
    }

    /**
     * @suppress
     */
    override fun initWithBaseURL(context: Context, oAuthInfo: CreatorOAuthInfo?) {
        var cid: String
        var scopes = ZCreatorApplication.delegate.oAuthScopes
        val isLocal: Boolean
        val isCsez: Boolean

        var scheme = ZOHOCreator.prefix + "://"
        if (ZOHOCreator.defaultAccountsDomain.contains("login.devlocal.example")) {
            isLocal = true
            isCsez = false
            cid = context.resources.getString(R.string.c_id_local)
        } else if (ZOHOCreator.defaultAccountsDomain.contains("login.staging-zone.example")) {
            isCsez = true
            isLocal = false
            cid = context.resources.getString(R.string.c_id_csez)
            // Staging is the only branch that uses the developer scope set; the other branches
            // keep the delegate's standard scopes.
            scopes = ZCreatorApplication.delegate.devOAuthScopes
        } else {
            isCsez = false
            scheme = "https://"
            isLocal = false
            cid = context.resources.getString(R.string.c_id)
        }

        // Set before the SDK call, so a later init call cannot fall back to the default setup.
        isInitializedWithCustomAccountsURL = true
        val accountsURL = scheme + ZOHOCreator.defaultAccountsDomain

        // The client ID and the redirect URL both come from string resources, so c_id, c_id_local,
        // c_id_csez and redir_url must all be defined.
        IAMOAuth2SDK.getInstance(context).init(cid, accountsURL, context.resources.getString(R.string.redir_url), scopes, false)

        if (isLocal || isCsez) {
            isLocalOrCsezClientId = true
            IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
        } else {
            isLocalOrCsezClientId = false
            IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
        }
    }

    /**
     * @suppress
     */
    override fun enhanceToken(context: Context, callback: CreatorOAuthProvider.OAuthTokenCallback?) {
        // The current user is read up front because the SDK's enhanceToken takes the user whose
        // token is upgraded.
        val currentUser = IAMOAuth2SDK.getInstance(context.applicationContext).currentUser
        // Every caller callback in this method is posted to the main looper, whatever thread the
        // SDK reports on.
        val handler = Handler(Looper.getMainLooper())

        // Callback may be null here, so it is called only when present, as in the later posts.
        handler.post { callback?.onTokenFetchInitiated() }

        IAMOAuth2SDK.getInstance(context.applicationContext)
                .enhanceToken(FirebaseInstanceId.getInstance().token, currentUser, object : EnhanceTokenCallback() {
                    override fun onTokenFetchComplete(iamToken: IAMToken) {
                        CreatorOAuthUtil.setTokenEnhanced(context)
                        handler.post { callback?.onTokenFetchComplete(null) }
                    }

                    override fun onTokenFetchFailed(iamToken: IAMToken) {
                        val iamErrorCode = iamToken.status
                        // An already enhanced scope is recorded as enhanced, just as success is,
                        // yet the caller still gets a failure mapped to SCOPE_ALREADY_ENHANCED.
                        if (iamErrorCode == IAMErrorCodes.scope_already_enhanced) {
                            CreatorOAuthUtil.setTokenEnhanced(context)
                        }
                        handler.post {
                            if (callback != null) {
                                callback.onTokenFetchFailed(getCreatorErrorCodeMapping(iamErrorCode))
                            }
                        }
                    }
                })
    }

    override fun isUserSignedIn(context: Context): Boolean {
        return IAMOAuth2SDK.getInstance(context).isUserSignedIn
    }

    /**
     * @suppress
     */
    override fun changeToCNSetup(context: Context, isChinaUserLoggedIn: Boolean) {
        this.isChinaUserLoggedIn = isChinaUserLoggedIn

        if (isChinaUserLoggedIn) {
            IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
        } else {
            if (isLocalOrCsezClientId)
                IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
            else
                IAMConfig.Builder.getBuilder().isMigratedFromV2(false)
        }

        // The CN setup switch follows the flag directly, so passing false turns the CN setup off
        // again.
        IAMConfig.Builder.getBuilder().setIsCNSetup(isChinaUserLoggedIn)
    }

    /**
     * @suppress
     */
    override fun presentAccountChooser(activity: Activity, callback: CreatorOAuthProvider.OAuthTokenCallback?, accountID: String?) {
        // One callback object serves both login paths below, and each result is forwarded on the
        // activity's UI thread.
        val iamTokenCallback = object : IAMTokenCallback() {
            override fun onTokenFetchInitiated() {
                activity.runOnUiThread { if (callback != null) callback.onTokenFetchInitiated() }
            }

            override fun onTokenFetchComplete(iamToken: IAMToken) {
                // Login completion is recorded before the caller's completion callback is posted.
                CreatorOAuthUtil.setLoginComplete(activity)
                activity.runOnUiThread { if (callback != null) callback.onTokenFetchComplete(null) }
            }

            override fun onTokenFetchFailed(iamErrorCode: IAMErrorCodes) {
                activity.runOnUiThread {
                    // When the refresh token limit is reached, the token delete URL is loaded, and
                    // the caller's failure callback is not called for that case.
                    if (IAMErrorCodes.refresh_token_limit_reached == iamErrorCode) {
                        MobileUtilNew.loadTokenDeleteUrl(activity)
                    } else if (callback != null) {
                        callback.onTokenFetchFailed(getCreatorErrorCodeMapping(iamErrorCode))
                    }
                }
            }
        }

        // With an account ID, an OAuth token for that account is requested through
        // getOAuthTokenForAuthToken against the prefix-scheme accounts server domain. Without one,
        // the SDK's account chooser is shown.
        if (accountID != null) {
            // On this path the initiated callback fires directly on the calling thread before the
            // request starts, and the callback is required here because a null one throws.
            callback!!.onTokenFetchInitiated()
            IAMOAuth2SDK.getInstance(activity.applicationContext).getOAuthTokenForAuthToken("Zoho_Creator", accountID, ZOHOCreator.prefix + "://" + ZOHOCreator.accountsServerDomain, iamTokenCallback)
        } else {
            IAMOAuth2SDK.getInstance(activity.applicationContext).presentAccountChooser(activity, iamTokenCallback)
        }
    }

    /**
     * @suppress
     */
    override suspend fun getToken(context: Context): Any? {
        val oAuthBuilder = IAMOAuth2SDK.getInstance(context)
        // Requires a signed-in user; with none, the !! throws before any token request is made.
        val currentUser = IAMOAuth2SDK.getInstance(context).currentUser!!
        val iamToken = oAuthBuilder.getToken(currentUser)
        val token = iamToken?.token

        // On success the token string is returned. On failure an OAuthErrorCode is returned rather
        // than thrown, so callers must check the result type, as handleUnConfirmedUser does.
        if (token != null) {
            return token
        } else {
            val iamErrorCode = iamToken?.status
                    ?: throw ZCException("Invalid token", 10)
            return getCreatorErrorCodeMapping(iamErrorCode)
        }
    }

    /**
     * @suppress
     */
    override suspend fun handleUnConfirmedUser(context: Context): String? {
        // Yields the token string, or null when getToken returned an error code.
        return getToken(context) as? String
    }

    /**
     * @suppress
     */
    override fun transformURL(context: Context, url: String?): String? {
        // While a China user is logged in, the SDK transformation is skipped and the URL is
        // returned as given.
        return if (isChinaUserLoggedIn.not()) IAMOAuth2SDK.getInstance(context).transformURL(url) else url
    }

    /**
     * @suppress
     */
    override fun handleRedirection(activity: Activity) {
        IAMOAuth2SDK.getInstance(activity.applicationContext).handleRedirection(activity)
    }

    /**
     * @suppress
     */
    override fun logOutFromApp(context: Context, listener: CreatorOAuthProvider.OAuthLogoutListener?) {
        // The listener is optional, and the SDK's result is passed on without switching threads.
        IAMOAuth2SDK.getInstance(context).logoutAndRemoveCurrentUser(object : IAMOAuth2SDK.OnLogoutListener {
            override fun onLogoutSuccess() {
                listener?.onLogoutSuccess()
            }

            override fun onLogoutFailed() {
                listener?.onLogoutFailed()
            }
        })
    }

    override fun checkAndLogout(context: Context): Boolean {
        return true
    }

    /**
     * @suppress
     */
    override fun setZohoUserFromUserData(context: Context) {
        // Requires a signed-in user, since the !! throws otherwise. The email list holds only that
        // user's email.
        val currentZUser = IAMOAuth2SDK.getInstance(context).currentUser!!
        val userEmail = arrayListOf(currentZUser.email)
        try {
            // A ZCException from building or setting the user is logged and not rethrown.
            ZOHOUser.setZOHOUser(ZOHOUser(currentZUser.displayName, "", userEmail, "", currentZUser.zuid))
        } catch (e: ZCException) {
            Log.e("SSO OAuth Provider", e.message!!)
        }
    }

    /**
     * Takes Any so SDK error values can be passed in untyped; anything that is not an
     * IAMErrorCodes throws ClassCastException at the cast. For example, IAMErrorCodes.no_user maps
     * to INVALID_TOKEN, with "no_user" attached as the IAM error code.
     */
    fun getCreatorErrorCodeMapping(iamErrorObj: Any): CreatorOAuthProvider.OAuthErrorCode {

        val iamError = iamErrorObj as IAMErrorCodes

        // Several SDK codes collapse into INVALID_TOKEN, and any code not listed becomes
        // NOT_HANDLED.
        val errorCode = when (iamError) {
            IAMErrorCodes.user_cancelled -> CreatorOAuthProvider.OAuthErrorCode.USER_CANCELLED
            IAMErrorCodes.no_user, IAMErrorCodes.INVALID_OAUTHTOKEN, IAMErrorCodes.invalid_mobile_code -> CreatorOAuthProvider.OAuthErrorCode.INVALID_TOKEN
            IAMErrorCodes.NETWORK_ERROR -> CreatorOAuthProvider.OAuthErrorCode.NETWORK_ERROR
            IAMErrorCodes.unconfirmed_user -> CreatorOAuthProvider.OAuthErrorCode.UNCONFIRMED_USER
            IAMErrorCodes.invalid_authtoken -> CreatorOAuthProvider.OAuthErrorCode.AUTHTOKEN_INVALIDATED
            IAMErrorCodes.scope_already_enhanced -> CreatorOAuthProvider.OAuthErrorCode.SCOPE_ALREADY_ENHANCED
            IAMErrorCodes.one_auth_token_fetch_failure -> CreatorOAuthProvider.OAuthErrorCode.ONE_AUTH_TOKEN_FETCH_FAILURE
            IAMErrorCodes.main_thread_exception -> CreatorOAuthProvider.OAuthErrorCode.NETWORK_ON_MAIN_THREAD
            IAMErrorCodes.refresh_token_limit_reached -> CreatorOAuthProvider.OAuthErrorCode.REFRESH_TOKEN_LIMIT_REACHED
            else -> CreatorOAuthProvider.OAuthErrorCode.NOT_HANDLED
        }

        // The SDK error's name and trace are attached to the result, so the SDK's own cause can
        // still be read after mapping.
        errorCode.setIAMErrorCode(iamError.name)
        errorCode.setIAMErrorTrace(iamError.trace)
        return errorCode
    }
}

/*
 * Glues the login, token and launch sync flows to their callers: token fetches, user-info and sync
 * requests run on the IO dispatcher, and results reach listeners on the main thread. The companion
 * holds the current account and the running login's listener, and SessionHolder exposes these
 * together with the login's token callback and request. A login ends in finishLogin, which hands
 * an OK token to the given TokenCallback and routes any error through loginErrorTask; that task
 * resets the GSignIn and GSignUp flows instead of reporting. Launch sync follows a token fetch and
 * is serialised by one Mutex. A per-user count kept in preferences blocks it at 10 or more until a
 * new SDK version string or an elapsed interval resets the count.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context
import app.verification.SilentVerificationConfigs
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * All instances share the companion's currentUser and accountListener, so a login started through
 * one instance is seen by all of them.
 */
class AccountsManager {

    /**
     * Moves from an IO coroutine to the main thread, so the callback always runs on main whatever
     * thread called this. A fresh CoroutineScope is made on each call, so nothing outside cancels
     * the delivery.
     */
    private fun deliverToken(token: AuthResult, callback: AuthCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                dispatchTokenResult(token, callback)
            }
        }
    }

    /**
     * Fetches the token off the main thread, starts the launch sync check for a known user, then
     * sends an OK token to onSuccess and any other code to onError on main. With a null user the
     * token is still fetched and delivered, but no launch sync is tried.
     */
    private fun fetchToken(user: Account2?, tokenManager: TokenManager, listener: AccountListener?) {
        CoroutineScope(Dispatchers.IO).launch {
            val token = withContext(Dispatchers.IO) {
                tokenManager.fetchToken(user, false, false)
            }
            // processFetchedToken only launches checkLaunchSync in its own coroutine, so the
            // result below is delivered without waiting for the sync decision.
            if (user != null) {
                withContext(Dispatchers.IO) {
                    processFetchedToken(user, token)
                }
            }
            withContext(Dispatchers.Main) {
                deliverResult(user, token, listener)
            }
        }
    }

    /**
     * Decides under the mutex whether to post a launch sync, so two concurrent checks can't both
     * read and reset the same counters. It goes on only for a signed-in user with an OK, non-empty
     * token, and only when Util.isLaunchSyncNeeded agrees.
     */
    private fun checkLaunchSync(mutex: Mutex, zuid: String, token: AuthResult, user: Account2) {
        CoroutineScope(Dispatchers.IO).launch {
            mutex.withLock {
                if (isUserSignedIn(zuid) && isTokenValid(token)) {
                    val isLaunchSyncNeeded: Boolean = Util.isLaunchSyncNeeded(mContext, zuid)
                    if (isLaunchSyncNeeded) {
                        // The per-user count is stored under the bare zuid key; below 10 the sync
                        // runs at once.
                        val syncCount = PreferenceStore.getInt(mContext, zuid)
                        val launchSyncStartTimeKey = zuid + "_launch_sync_start_time"
                        val launchSycStartTime = PreferenceStore.getLong(mContext, launchSyncStartTimeKey)
                        // Example: with a count of 10, a stored version equal to the fixed version
                        // string and no elapsed interval, nothing runs. With any other stored
                        // version and no marker, the marker is written and the counters are reset
                        // before syncing.
                        if (syncCount >= 10) {
                            // The global ssokit_version key wins; the per-user key written by
                            // launchSyncCallback is the fallback.
                            var ssoKitVersion = PreferenceStore.getString(mContext, "ssokit_version")
                            if (ssoKitVersion == null) {
                                ssoKitVersion = PreferenceStore.getString(mContext, zuid + "_ssokit_version")
                            }
                            val refreshedVersion = PreferenceStore.getString(mContext, user.zuid + "_launch_sync_refresh")
                            // isNewVersion is false when either the stored SDK version or the
                            // per-user refresh marker already equals the fixed string. Once the
                            // marker is written, the version path can't fire again for that user.
                            val isNewVersion = !((ssoKitVersion != null && ssoKitVersion == "6.4.6-beta9") ||
                                    refreshedVersion == "6.4.6-beta9")
                            // At the limit, only a new SDK version or an elapsed interval restarts launch sync
                            if (isNewVersion || Util.hasLaunchSyncIntervalPassed(launchSycStartTime)) {
                                // Once the marker is written, later checks at the limit rest on
                                // the interval test alone.
                                if (isNewVersion) {
                                    PreferenceStore.putString(mContext, user.zuid + "_launch_sync_refresh", "6.4.6-beta9")
                                }
                                // The count goes back to 0 and the start time to -1 before the
                                // sync, so later checks start from zero.
                                PreferenceStore.putInt(mContext, zuid, 0)
                                PreferenceStore.putLong(mContext, launchSyncStartTimeKey, -1L)
                                runLaunchSync(mContext!!, token, user)
                            }
                        } else {
                            runLaunchSync(mContext!!, token, user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the sync request body off the main thread through the token manager, then hands it to
     * sendSyncRequest on main, which posts the network call back on IO.
     */
    private fun launchSyncRequest(tokenManager: TokenManager, context: Context, token: AuthResult, user: Account2) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = tokenManager.createSyncRequest(context, token, user)
            withContext(Dispatchers.Main) {
                sendSyncRequest(context, request, token, user)
            }
        }
    }

    /**
     * Wraps a listener so that, on success, an account marked needsRefresh gets flag 1 in the
     * database and becomes the current account before the wrapped listener is told. Errors and
     * cancels pass straight through.
     */
    private fun refreshAwareListener(currentAccount: Account2, listener: AccountListener?): AccountListener =
        object : AccountListener() {
            override fun onSuccess(result: AuthResult?) {
                if (currentAccount.needsRefresh) {
                    // The account is read back after the flag is set, so currentUser holds the
                    // stored copy, not the object passed in.
                    AccountDatabase.getInstance(this@AccountsManager.mContext).setFlag(currentAccount.zuid, 1)
                    this@AccountsManager.setCurrentAccount(AccountDatabase.getInstance(this@AccountsManager.mContext).getAccount(currentAccount.zuid))
                }
                listener?.onSuccess(result)
            }

            override fun onError(e: AuthError?) {
                listener?.onError(e)
            }

            override fun onCancel() {
                listener?.onCancel()
            }
        }

    /**
     * Adapts an AccountListener to an AuthCallback. Errors become onCancel with an empty token
     * string and the error code, and cancels are dropped, so the callback hears nothing for them.
     */
    private fun tokenCallbackListener(callback: AuthCallback): AccountListener = object : AccountListener() {

        override fun onCancel() {
            // Not implemented
        }

        override fun onError(errorCode: AuthError) {
            callback.onCancel(AuthResult("", errorCode))
        }

        override fun onSuccess(iamToken: AuthResult) {
            callback.onSuccess(iamToken)
        }

    }

    /**
     * Resumes the suspended caller with the device verification token. The isActive check skips
     * cancelled callers and stops a second resume, which a continuation would reject.
     */
    private fun verificationSuccessListener(continuation: CancellableContinuation<AuthResult>) =
        OnSuccessListener { response: DeviceVerificationResponse ->
            if (continuation.isActive) {
                continuation.resume(AuthResult(response.token, AuthError.OK))
            }
        }

    /**
     * Reports a failed device verification as device_verification_failed, with the exception
     * attached as its trace.
     */
    private fun verificationFailureListener(continuation: CancellableContinuation<AuthResult>) =
        OnFailureListener { exception ->
            val error = AuthError.device_verification_failed
            error.setTrace(exception)
            if (continuation.isActive) {
                continuation.resume(AuthResult(error))
            }
        }

    /**
     * Turns a token check into a user-exists answer through notifyResult. The token time is
     * stamped only when the token passed in, not the result, has code OK.
     */
    private fun tokenUpdateListener(
        token: AuthResult,
        user: Account2,
        accessToken: String,
        callback: UserStateCallback
    ): AccountListener = object : AccountListener() {
        override fun onSuccess(result: AuthResult?) {
            if (token.errorCode == AuthError.OK) {
                AccountDatabase.getInstance(mContext).updateTokenTime(user.zuid, accessToken, System.currentTimeMillis())
            }
            notifyResult(result, callback)
        }

        override fun onError(error: AuthError?) {
            // Every error except invalid_mobile_code, null included, is logged with its name and
            // description before the user is reported as not existing.
            if (error != AuthError.invalid_mobile_code) {
                ErrorLogger.log(Throwable("zuid:${error?.name}:${error?.getDescription()}"))
            }
            notifyResult(AuthResult(error), callback)
        }

        override fun onCancel() {}
    }

    /**
     * Answers whether a new user may be added. If the user already exists, the callback gets
     * user_already_logged_in; otherwise an Account2 built from the JSON goes to onSuccess. Missing
     * JSON fields become empty strings through optString.
     */
    private fun newUserCallback(
        userJson: JSONObject,
        zuid: String,
        isSSOAccount: Boolean,
        location: String,
        accessToken: String,
        callback: Account2.UserCallback?
    ): UserStateCallback {
        // A lambda, so the JSON is read only when the user turns out not to exist.
        val addUser = {
            val email = userJson.optString("Email")
            val displayName = userJson.optString("Display_Name")
            val firstName = userJson.optString("First_Name")
            val lastName = userJson.optString("Last_Name")
            val user = Account2(
                zuid, email, displayName, isSSOAccount, location, AccountsConfig.getInstance().scopes,
                accessToken, true, "0", false, false, firstName, lastName
            )
            callback?.onSuccess(user)
        }
        return object : UserStateCallback {
            override fun onUserExists(token: AuthResult?) {
                // The zuid travels in the error's description, so the receiver can tell which
                // account clashed.
                val error = AuthError.user_already_logged_in
                error.setDescription(zuid)
                callback?.onError(error)
            }

            override fun onUserNotExists() {
                addUser()
            }
        }
    }

    /**
     * On success it stores the SDK version string and the app's current version for the user, sets
     * launch sync status 0 and logs the response body. On failure it sets status 10 and reports
     * the error with the context.
     */
    private fun launchSyncCallback(context: Context, user: Account2, token: AuthResult): SyncFailureCallback =
        object : SyncFailureCallback {
            override fun onComplete(message: String) {
                val currentAppVersion = Util.getAppVersion(context)
                // Versions are stored only when the app version is known, so an empty app version
                // leaves the earlier pair in place.
                if ("6.4.6-beta9".isNotEmpty() && currentAppVersion.isNotEmpty()) {
                    PreferenceStore.putString(mContext, user.zuid + "_ssokit_version", "6.4.6-beta9")
                    PreferenceStore.putString(mContext, user.zuid + "_app_version", currentAppVersion)
                }
                Util.setLaunchSyncStatus(context, token, 0)
                ErrorLogger.log(Exception(message))
            }

            override fun onError(errorCodes: AuthError) {
                Util.setLaunchSyncStatus(context, token, 10)
                ErrorLogger.report(Exception(errorCodes.getDescription()), mContext)
            }
        }

    companion object {
        @JvmField
        val sessionHolder = SessionHolder()

        /**
         * The account that requests to the accounts server are made for.
         */
        var currentUser: Account? = null

        /**
         * Hears the outcome of the login flow that is running.
         */
        var accountListener: AccountListener? = null
    }

    /**
     * What the running login flow holds: its callbacks, its user (the account the requests are made
     * for) and its request. The tab activity reads and clears the listener when the tab closes.
     */
    class SessionHolder {
        /**
         * Internal, so only this module sets these. authCallback receives the outcomes that
         * finishLogin and loginErrorTask report.
         */
        internal var callback: AuthCallback? = null
        internal var authCallback: TokenCallback? = null
        /**
         * A view of the companion's currentUser, not a copy, so it always shows the latest
         * setCurrentAccount.
         */
        private val currentUser: Account? get() = AccountsManager.currentUser
        internal var loginRequest: LoginRequest? = null

        fun getAccountListener(): AccountListener? = accountListener

        fun clearAccountListener() {
            accountListener = null
        }

        fun getCallback(): AuthCallback? = callback

        fun authCallback(): TokenCallback? = authCallback

        fun currentUser(): Account? = currentUser

        fun loginRequest(): LoginRequest? = loginRequest

        /**
         * Clears only the token callback and the request; callback, accountListener and
         * currentUser stay as they are.
         */
        fun resetGoogleSignIn() {
            authCallback = null
            loginRequest = null
        }
    }

    /**
     * Must be set before any method that calls context(), which throws while this is null;
     * getContext() returns the null instead.
     */
    internal var mContext: Context? = null
    /**
     * One mutex per instance, so launch sync checks are serialised only within the same manager.
     */
    private val launchSyncMutex = Mutex()

    fun getContext(): Context? = mContext

    fun context(): Context = mContext!!

    /**
     * Every code other than OK goes to onCancel with the whole result, so callers read the error
     * from it.
     */
    private fun dispatchTokenResult(token: AuthResult, callback: AuthCallback) {
        if (token.errorCode == AuthError.OK) {
            callback.onSuccess(token)
        } else {
            callback.onCancel(token)
        }
    }

    private fun processFetchedToken(user: Account2, token: AuthResult) {
        checkLaunchSync(launchSyncMutex, user.zuid, token, user)
    }

    /**
     * user is not read; the split rests on the error code alone.
     */
    private fun deliverResult(user: Account2?, token: AuthResult, listener: AccountListener?) {
        if (token.errorCode == AuthError.OK) {
            listener?.onSuccess(token)
        } else {
            listener?.onError(token.errorCode)
        }
    }

    /**
     * True only when the SDK holds a user for the zuid whose isSignedIn is true; an unknown zuid
     * counts as signed out.
     */
    private fun isUserSignedIn(zuid: String): Boolean =
        IAMOAuth2SDKImpl.getInstance(context()).getUser(zuid)?.isSignedIn == true

    /**
     * Valid here means code OK and a token string that is neither null nor empty.
     */
    private fun isTokenValid(token: AuthResult): Boolean = token.errorCode == AuthError.OK && !token.token().isNullOrEmpty()

    private fun runLaunchSync(context: Context, token: AuthResult, user: Account2) {
        launchSyncRequest(AccountRepository.getInstance(context), context, token, user)
    }

    /**
     * Posts the launch sync with the user's token and reports the outcome to the launch sync
     * callback.
     */
    private fun sendSyncRequest(context: Context, request: Map<String, String>, token: AuthResult, user: Account2) {
        // The callback is built on the calling thread and used only on main, after the response
        // arrives.
        val callback = launchSyncCallback(context, user, token)
        // GlobalScope keeps the request running even if the caller's scope ends.
        GlobalScope.launch(Dispatchers.IO) {
            // A null client, a null response or any non-success response is reported as
            // NETWORK_ERROR; the actual status is not passed on.
            val response = ServiceClient.getInstance(context)?.request(
                UrlBuilder.buildUrl(user.getAccountsUrl(), "/oauth/v2/mobile/sync"), HashMap<String?, String?>(request),
                hashMapOf("Authorization" to "Zoho-oauthtoken " + token.token())
            )
            withContext(Dispatchers.Main) {
                if (response?.isSuccess == true) {
                    callback.onComplete(response.body.toString())
                } else {
                    callback.onError(AuthError.NETWORK_ERROR)
                }
            }
        }
    }

    private fun setCurrentAccount(account: Account?) {
        currentUser = account
    }

    /**
     * A user for whom a token could be had exists; any error means there is no such user.
     */
    private fun notifyResult(result: AuthResult?, callback: UserStateCallback) {
        // A null result also takes the not-exists branch.
        if (result?.errorCode == AuthError.OK) {
            callback.onUserExists(result)
        } else {
            callback.onUserNotExists()
        }
    }

    /**
     * tag and url are not read. On success the response body goes to the running login's listener
     * as the token string; a failure or null response becomes NETWORK_ERROR. With no listener set,
     * both branches do nothing.
     */
    fun handleResponse(tag: String, url: String, result: ServiceResponse?) {
        if (result?.isSuccess == true) {
            accountListener?.onSuccess(AuthResult(result.body.toString(), AuthError.OK))
        } else {
            accountListener?.onError(AuthError.NETWORK_ERROR)
        }
    }

    /**
     * Enhances the user's token with the FCM token as device proof.
     */
    fun processToken(userData: UserData?, fcmToken: String?, listener: AuthErrorCallback, forWMS: Boolean) {
        // forWMS is not passed on.
        IAMOAuth2SDKImpl.getInstance(context()).enhanceToken(fcmToken, userData, object : EnhanceTokenCallback() {
            override fun onTokenFetchComplete(iamToken: IAMToken) {
                listener.onSuccess()
            }

            override fun onTokenFetchFailed(iamToken: IAMToken) {
                // The failed status maps to the AuthError of the same name; a status with no
                // matching constant becomes NETWORK_ERROR.
                listener.onError(AuthError.values().firstOrNull { it.name == iamToken.status.name } ?: AuthError.NETWORK_ERROR)
            }
        })
    }

    /**
     * Same rule as handleResponse, but the body goes to the AccountInfo.
     */
    fun applyResponse(response: ServiceResponse?, accountInfo: AccountInfo) {
        if (response?.isSuccess == true) {
            accountInfo.onAccountInfo(response.body)
        } else {
            accountInfo.onError(AuthError.NETWORK_ERROR)
        }
    }

    fun notifyAuthResult(result: AuthResult, callback: AuthCallback) = dispatchTokenResult(result, callback)

    /**
     * Only authResult counts: null becomes NETWORK_ERROR, anything else is passed on as is.
     * userData and action are ignored.
     */
    fun handleActionResult(userData: UserData?, authResult: AuthResult?, callback: ResultCallback, action: String) {
        callback.onComplete(authResult ?: AuthResult(AuthError.NETWORK_ERROR))
    }

    /**
     * Reads the stored user on the IO dispatcher; the result is null when no user has that zuid.
     */
    suspend fun resolveUser(userData: UserData): UserData? = withContext(Dispatchers.IO) {
        IAMOAuth2SDKImpl.getInstance(context()).getUser(userData.zuid)
    }

    /**
     * Stores the signed-in account with its refresh and access tokens and makes it current.
     */
    fun applyUserAndToken(user: Account, refreshToken: String, tokenResponse: TokenResponse, scopes: String,
                          callback: TokenCallback?, loginType: String) {
        // Order matters: the user row is added before its tokens are stored, and the account
        // becomes current before finishLogin, so currentUser already points at it when the
        // callback runs.
        val handler = IAMOAuth2SDKImpl.getInstance(context())
        DBHelper.getInstance(context()).addUser(user.toUserData(scopes))
        handler.setRefreshToken(user.zuid, refreshToken, scopes)
        // Expiry is the current time in milliseconds plus tokenResponse.expiresIn, added as is
        // with no unit change.
        handler.addAccessToken(user.zuid, scopes, tokenResponse.accessToken, System.currentTimeMillis() + tokenResponse.expiresIn)
        setCurrentAccount(user)
        finishLogin(loginType, AuthResult(tokenResponse), callback)
    }

    /**
     * user is ignored; only the running login's listener hears of the token.
     */
    fun notifyUserSignedIn(user: Account, token: AuthResult) {
        accountListener?.onSuccess(token)
    }

    /**
     * Null when no stored account matches the zuid.
     */
    fun findUser(zuid: String?): Account? = AccountDatabase.getInstance(mContext).getAccount(zuid)

    /**
     * Syncs the account on IO with its first flag true, then reports on main through deliverToken:
     * OK goes to onTokenFetchComplete, anything else to onTokenFetchFailed.
     */
    fun reLogin(account: Account, callback: TokenCallback) {
        GlobalScope.launch(Dispatchers.IO) {
            val token = AccountRepository.getInstance(context()).syncUser(account, true, false)
            withContext(Dispatchers.Main) {
                deliverToken(account, token, callback)
            }
        }
    }

    /**
     * A null token counts as NETWORK_ERROR. On success only the given callback hears. On failure
     * the error goes through loginErrorTask, which reports to the session's authCallback rather
     * than the one passed in.
     */
    fun finishLogin(loginType: String, token: AuthResult?, callback: TokenCallback?) {
        if (token?.errorCode == AuthError.OK) {
            callback?.onTokenFetchComplete(token)
        } else {
            onLoginError(loginType, token?.errorCode ?: AuthError.NETWORK_ERROR)
        }
    }

    fun onLoginError(loginType: String, error: AuthError) {
        // Posted to the main thread rather than run inline, so the error arrives after the current
        // call returns.
        GlobalScope.launch(Dispatchers.Main, block = loginErrorTask(loginType, error))
    }

    /**
     * Reads the account of the request's token from the accounts server.
     */
    suspend fun fetchUserInfo(request: LoginRequest, isPrompt: Boolean, location: String,
                              listener: Account.UserFetchCallback, loginType: String, isSignUp: Boolean) {
        // The request goes out on IO with an empty body map; handling the result resumes on the
        // caller's dispatcher.
        val response = withContext(Dispatchers.IO) {
            ServiceClient.getInstance(context())?.request(UrlBuilder.buildUrl(request.accountsUrl, "/oauth/user/info"),
                HashMap(), hashMapOf("Authorization" to "Zoho-oauthtoken " + request.accessToken))
        }
        val userJson = response?.body
        // A user is built only from a successful response carrying a non-empty ZUID. Anything
        // else, a null client included, is reported as NETWORK_ERROR. isPrompt, loginType and
        // isSignUp are not read.
        if (response?.isSuccess == true && userJson != null && userJson.optString("ZUID").isNotEmpty()) {
            // The account is marked non-SSO and carries the request's access token and accounts
            // URL.
            listener.onUserFetched(Account2(userJson.optString("ZUID"), userJson.optString("Email"),
                userJson.optString("Display_Name"), false, location, AccountsConfig.getInstance().scopes,
                request.accessToken, true, "0", false, false, userJson.optString("First_Name"),
                userJson.optString("Last_Name"), request.accountsUrl))
        } else {
            listener.onUserFetchFailed(AuthError.NETWORK_ERROR)
        }
    }

    /**
     * Returns the same token, so tokenResultTask's block yields the token itself.
     */
    fun handleTokenResult(token: AuthResult, loginType: String): Any? {
        finishLogin(loginType, token, sessionHolder.authCallback())
        return token
    }

    fun prepareUserData(user: Account) {
        setCurrentAccount(user)
    }

    fun completeRequest(token: AuthResult, request: LoginRequest) {
        // The login type comes from the request rather than from a parameter.
        finishLogin(request.loginType, token, sessionHolder.authCallback())
    }

    /**
     * user is not read; this public overload takes a TokenCallback, while the private one takes an
     * AuthCallback.
     */
    fun deliverToken(user: Account?, token: AuthResult, callback: TokenCallback?) {
        if (token.errorCode == AuthError.OK) {
            callback?.onTokenFetchComplete(token)
        } else {
            callback?.onTokenFetchFailed(token.errorCode)
        }
    }

    /**
     * Takes the tab's headers and posts a new_verify request to url, resolved against the current
     * user's accounts URL. The response goes to handleResponse, which reports to the shared
     * accountListener.
     */
    internal class RequestHeaderCallback internal constructor(private val url: String, private val accountsManager: AccountsManager, private val tag: String) : ResultListener {
        override fun onTabData(headers: MutableMap<String, String>) {
            var mURL = url
            var serviceClient: ServiceClient?

            val details = HashMap<String?, String?>()
            details["new_verify"] = "true"

            // The client id header is added only for a current user that requires it.
            if (currentUser != null) {
                if (currentUser!!.requiresClientId()) {
                    val cid = AccountsConfig.getInstance().clientId
                    headers["X-Client-Id"] = cid
                }
            }

            // The relative url is resolved against the current user's accounts URL here.
            mURL = currentUser!!.let { UrlBuilder.buildUrl(it!!.getAccountsUrl(), mURL) }

            // When shouldRunInBackground() is false, the request runs on the calling thread and
            // blocks it until the response comes.
            if (NetworkChecker.shouldRunInBackground()) {
                // Send the request on the IO dispatcher and hand the response back on the main thread
                GlobalScope.launch(Dispatchers.IO) {
                    var result:  ServiceResponse? = null
                    serviceClient = ServiceClient.getInstance(accountsManager.getContext())
                    result = serviceClient?.request(mURL,details,headers)

                    withContext(Dispatchers.Main) {
                        accountsManager.handleResponse(tag, url, result)
                    }
                }
            } else {
                 var result: ServiceResponse ?= null
                 serviceClient = ServiceClient.getInstance(accountsManager.getContext())
                 result = serviceClient?.request(mURL,details,headers)
                accountsManager.handleResponse(tag, url, result)
            }
        }

        /**
         * A closed tab reports its reason to the running login's listener, as read at the moment
         * of closing.
         */
        override fun onCloseReason(errorCode: AuthError) {
            val listener: AccountListener? = accountListener
            listener?.onError(errorCode)
        }

    }

    /**
     * Success passes straight on. Any error starts the processToken fallback with the config's
     * fcmToken, and that outcome then reaches the same listener.
     */
    internal class ForwardingCallback internal constructor(
        private val listener: AuthErrorCallback, private val accountsManager: AccountsManager, private val userData: UserData?,
        private val config: SilentVerificationConfigs, private val flag: Boolean
    ) : AuthErrorCallback {
        override fun onSuccess() {
            listener.onSuccess()
        }

        override fun onError(error: AuthError) {
            accountsManager.processToken(userData, config.fcmToken, listener, flag)
        }


    }

    /**
     * Swallows every outcome.
     */
    private class NoOpListener : AccountListener() {
        override fun onSuccess(callback: AuthResult) {}
        override fun onError(callback: AuthError) {}
        override fun onCancelled() {}
    }

    /**
     * Loads from the store on IO and applies the result on main through applyResponse, so the
     * AccountInfo always hears on main.
     */
    private suspend fun fetchAndApply(userDataStore: UserDataStore, context: Context, authResult: AuthResult, userData: UserData, accountsManager: AccountsManager, accountInfo: AccountInfo){
        val response = withContext(Dispatchers.IO){
            userDataStore.fetchResponse(context, authResult, userData)
        }
        withContext(Dispatchers.Main) {
            accountsManager.applyResponse(response, accountInfo)
        }
    }

    /**
     * updateAuthResult runs on the caller's dispatcher; only the notice moves to main.
     * getContext()!! throws if the context is unset.
     */
    private  suspend fun signIn(accountsManager:AccountsManager, userData:UserData, authResult:AuthResult, value:String, callback:AuthCallback){
        val userDataStore = UserDataStore.getInstance(accountsManager.getContext())
        val result = userDataStore.updateAuthResult(accountsManager.getContext()!!, userData, authResult, value)
        withContext(Dispatchers.Main){
            accountsManager.notifyAuthResult(result, callback)
        }
    }
    /**
     * The close time is stamped only on OK; the result is reported either way through
     * handleActionResult.
     */
    private fun closeAccount(authResult:AuthResult, accountsManager:AccountsManager, userData:UserData, callback:ResultCallback){
        if (authResult.getErrorCode() == AuthError.OK) {
            AccountDatabase.getInstance(accountsManager.getContext())
                .updateActionTime(userData.getUserId(), "close_account", System.currentTimeMillis())
        }
        accountsManager.handleActionResult(userData, authResult, callback, "close_account")
    }
    /**
     * Refreshes with the flags true and false, the same as loadAccount.
     */
    private fun loadSession(userDataStore:UserDataStore, userData:UserData?):UserData?{
        return userDataStore.refreshUserData(userData, true,false)
    }
    private fun reportError(accountsManager:AccountsManager, userData:UserData?, authResult:AuthResult?, callback:ResultCallback, action:SessionAction){
        accountsManager.handleActionResult(userData, authResult, callback, action.name)
    }
    /**
     * Reports OK without doing any work.
     */
    private fun notifyOk(callback:ResultCallback){
        callback.onComplete(AuthResult(AuthError.OK))
    }
    private fun loadAccount(userDataStore:UserDataStore, userData:UserData?): UserData? {
        return userDataStore.refreshUserData(userData, true,false)
    }
    /**
     * Delegates to resolveUser, which reads on IO; retryResolve below does the same.
     */
    private suspend fun resolve(accountsManager:AccountsManager, userData:UserData): UserData? {
        return accountsManager.resolveUser(userData)
    }
    private suspend fun retryResolve(accountsManager:AccountsManager, userData:UserData): UserData? {
        return accountsManager.resolveUser(userData)
    }
}

/**
 * Finishes a login once the user info is read. On success the account gets its location, is stored
 * with its tokens and made current, and then the listener is told. On user_already_logged_in the
 * new refresh token is revoked and the stored account is logged in again; any other error goes to
 * onLoginError.
 */
internal fun AccountsManager.userFetchCallback(
    location: String,
    refreshToken: String,
    tokenResponse: TokenResponse,
    scopes: String,
    loginType: String,
    accountsUrl: String,
): Account.UserFetchCallback = object : Account.UserFetchCallback {
    override fun onUserFetched(userData: Account) {
        userData.setLocation(location)
        // applyUserAndToken already calls finishLogin, so the session's authCallback hears before
        // accountListener does.
        applyUserAndToken(userData, refreshToken, tokenResponse, scopes, AccountsManager.sessionHolder.authCallback(), loginType)
        notifyUserSignedIn(userData, AuthResult(tokenResponse))
    }

    override fun onUserFetchFailed(errorCode: AuthError) {
        if (errorCode == AuthError.user_already_logged_in) {
            // The account is already signed in: drop the new token and log the existing account in again.
            AccountRepository.getInstance(context()).revokeRefreshToken(accountsUrl, refreshToken, null)
            // The error's message is used as the key to find the already signed-in account. If no
            // account matches, the original error is reported after the revoke.
            val account = findUser(errorCode.message())
            if (account != null) {
                reLogin(account, object : TokenCallback() {
                    override fun onTokenFetchComplete(token: AuthResult?) {
                        // The stored account is deleted only after the relogin succeeds; the new
                        // token then finishes the login.
                        UserStore.getInstance(context()).delete(account)
                        finishLogin(loginType, token, AccountsManager.sessionHolder.authCallback())
                    }

                    override fun onTokenFetchFailed(error: AuthError?) {
                        // A null error falls back to the original user_already_logged_in.
                        onLoginError(loginType, error ?: errorCode)
                    }

                    override fun onTokenFetchInitiated() {}
                })
            } else {
                onLoginError(loginType, errorCode)
            }
            return
        }
        onLoginError(loginType, errorCode)
    }
}

/**
 * Wraps fetchUserInfo as a coroutine block that a caller can pass to launch.
 */
internal fun AccountsManager.fetchUserInfoTask(
    request: LoginRequest,
    isPrompt: Boolean,
    location: String,
    listener: Account.UserFetchCallback,
    loginType: String,
    isSignUp: Boolean,
): suspend CoroutineScope.() -> Unit = {
    fetchUserInfo(request, isPrompt, location, listener, loginType, isSignUp)
}

internal fun AccountsManager.tokenResultTask(token: AuthResult, loginType: String): suspend CoroutineScope.() -> Any? = {
    handleTokenResult(token, loginType)
}

/**
 * Passes only the token string on, and a null listener ignores every outcome;
 * onTokenFetchInitiated does nothing.
 */
fun AccountsManager.tokenCallbackFor(listener: TokenListener?): TokenCallback = object : TokenCallback() {
    override fun onTokenFetchComplete(iamToken: AuthResult) {
        listener?.onTokenFetched(iamToken.token())
    }

    override fun onTokenFetchFailed(errorCode: AuthError) {
        listener?.onTokenFailed(errorCode)
    }

    override fun onTokenFetchInitiated() {}
}

internal fun AccountsManager.tokenTask(token: AuthResult): suspend CoroutineScope.() -> AuthResult = {
    token
}

/**
 * Inactive accounts get NETWORK_ERROR without a sync. Otherwise the user becomes current before
 * syncing, so anything reading currentUser during the sync sees it.
 */
internal fun AccountsManager.syncUserTask(user: Account): suspend CoroutineScope.() -> AuthResult = syncUser@{
    if (!user.isActive()) {
        val error = AuthError.NETWORK_ERROR
        return@syncUser AuthResult(error)
    }
    prepareUserData(user)
    val token = AccountRepository.getInstance(context()).syncUser(user, false, false)
    // The listener is told on IO, not on main.
    withContext(Dispatchers.IO) {
        notifyUserSignedIn(user, token)
    }
    token
}

/**
 * Both branches read the session's callback when the block runs, not when the error was raised.
 */
internal fun AccountsManager.loginErrorTask(loginType: String, error: AuthError): suspend CoroutineScope.() -> Unit = {
    // Google sign-in and sign-up flows are reset instead of reporting the error.
    if ("GSignIn" != loginType && "GSignUp" != loginType) {
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchFailed(error)
    } else {
        AccountsManager.sessionHolder.resetGoogleSignIn()
    }
}

/**
 * Needs a login request in the session when the sync ends; if resetGoogleSignIn clears it first,
 * the !! throws.
 */
internal suspend fun AccountsManager.completeLoginRequest() {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser(), true, false)
    }
    withContext(Dispatchers.Main) {
        completeRequest(token, AccountsManager.sessionHolder.loginRequest()!!)
    }
}

/**
 * Needs a current user in the session. The sync runs on IO, and the token goes to the session's
 * authCallback on main.
 */
internal suspend fun AccountsManager.fetchAndDeliverToken() {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

/**
 * Same steps as fetchAndDeliverToken, returned as a block to pass to launch.
 */
internal fun AccountsManager.deliverTokenTask(): suspend CoroutineScope.() -> Unit = {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

/**
 * A closed account is reported as a completed fetch carrying close_account, not as a failure.
 */
fun AccountsManager.closeAccountCallback(): CloseAccountCallback = object : CloseAccountCallback {
    override fun onCloseAccountFailed(error: AuthResult) {
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchFailed(error.error())
    }

    override fun onAccountClosed() {
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchComplete(AuthResult(AuthError.close_account))
    }
}

/**
 * Same steps as fetchAndDeliverToken; the session's current user must be set, or the !! throws.
 */
internal suspend fun AccountsManager.syncAndDeliverToken() {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

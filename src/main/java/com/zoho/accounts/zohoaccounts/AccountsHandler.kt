/*
 * Gets OAuth access tokens for signed-in users and hands them to callers. An ordinary user's token
 * comes from a per-zuid in-memory cache backed by DBHelper rows. An SSO user's token comes from an
 * AccountManager account shared with another app. Either way, a POST to the token endpoint runs
 * when the stored token is missing, expired or forced. internalGetToken picks the DB path
 * (isValidToken, then refreshAccessToken) or the SSO path (isValidSSoToken, then
 * getSSOTokenFromSSOKit), checking again inside synchronized(lock) so waiting callers reuse one
 * refresh. sendTokenToApp delivers results on the main thread. The same class also handles scope
 * enhancement, logout and revoke, and a two-step google native sign-in that ends in a browser tab.
 */
package com.zoho.accounts.zohoaccounts

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.sqlite.SQLiteException
import android.os.Build
import android.util.Base64
import com.zoho.accounts.zohoaccounts.networking.IAMNetworkResponse
import com.zoho.accounts.zohoaccounts.networking.NetworkingUtil
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the Context used for AccountManager, DB, preferences and activity launches. Its
 * CoroutineScope context pairs a private Job with Dispatchers.IO, but the launches shown here go
 * through GlobalScope instead.
 */
class AccountsHandler(internal val context: Context) : CoroutineScope {


    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Monitor for the synchronized blocks in internalGetToken. A caller that finds no valid token
     * waits here, then checks again, so a refresh finished by an earlier thread is reused rather
     * than repeated.
     */
    private val lock = Any()
    /**
     * Held for the whole of refreshAccessToken and getSSOTokenFromSSOKit once they pass their
     * first checks. Every return inside those methods unlocks it first, so a new return path must
     * do the same or later refreshes block.
     */
    private val reentrantLock = ReentrantLock()

    companion object {
        // Seven minutes, or 420,000 ms. WMS callers use it as a safety margin: it is subtracted
        // from the remaining time they are given, and it is the minimum remaining life an SSO
        // token needs before it counts as valid for them.
        val OFFSET_FOR_WMS: Long = 7 * 60 * 1000L
        // One minute, or 60,000 ms. For non-WMS callers, an SSO token with less life than this
        // counts as expired in hasSSOTokenExpired.
        val TIMEOUT_TO_FETCH_TOKEN: Long = 60 * 1000L
        // The one shared instance, created by the first getInstance call and then kept. The
        // Context of later calls does not replace the one it was built with.
        var accountsHandler: AccountsHandler? = null
        var dbHelper: DBHelper? = null
        // Access tokens keyed by zuid. It stays null until getInstance runs; while it is null,
        // updateCache and invalidateCache do nothing and every lookup falls through to the DB.
        private var oauthAccessTokenCache: HashMap<String, InternalIAMToken>? = null

        // The first call needs a non-null context, or the !! throws. dbHelper is reassigned on
        // every call, while the cache map is created only once.
        @JvmStatic
        fun getInstance(context: Context?): AccountsHandler? {
            if (this.accountsHandler == null) {
                val accountsHandler = AccountsHandler(context!!)
                this.accountsHandler = accountsHandler
            }
            this.dbHelper = DBHelper.getInstance(context)
            if (oauthAccessTokenCache == null) {
                oauthAccessTokenCache = HashMap<String, InternalIAMToken>()
            }
            return accountsHandler
        }
    }

    /**
     * For WMS callers it shortens the remaining time by OFFSET_FOR_WMS. For example, 600,000 ms
     * becomes 180,000 ms. Anything under 420,000 ms gives a negative result.
     */
    private fun offSetIfNeeded(millisRemaining: Long, forWMS: Boolean): Long {
        return if (forWMS) {
            millisRemaining - OFFSET_FOR_WMS
        } else millisRemaining
    }


    /**
     * Refreshes the DB-stored access token with the stored refresh token. With no refresh token it
     * logs the user out and returns a no-user error without taking the lock. Otherwise it locks,
     * rechecks validity, posts a refresh_token grant and stores the new AT. It maps error replies
     * to IAMToken error statuses, and an invalid client secret or an SQLite failure leads to
     * handleDuplicateRefreshToken.
     */
    fun refreshAccessToken(userData: UserData, forWMS: Boolean, forceRefresh:Boolean): IAMToken {
        val handler = IAMOAuth2SDKImpl.getInstance(context)
        val refreshToken = handler.getRefreshToken(userData.zuid)
        if (refreshToken == null) {
            handler.logoutAndRemove(userData, null)
            val errorCode = Util.getNoUserErrorCode("No refresh token available in DB - refreshAccessToken")
            return IAMToken(errorCode)
        }
        // The lock is taken only after the refresh-token check, so the early return above needs no
        // unlock.
        reentrantLock.lock()
        android.util.Log.e("blockedThread", "locked")
        // Checks again under the lock: another thread may have refreshed while this one waited,
        // and the cached or DB token is then returned without a network call.
        if (isValidToken(userData, forceRefresh, forWMS)) {
            val token = getCachedTokenIfPresentOrGetFromDB(userData.zuid, forWMS)
            val validToken = IAMToken(token!!.token, offSetIfNeeded(token.millisRemaining, forWMS))
            reentrantLock.unlock()
            return validToken
        }
        val iamToken: IAMToken
        val inputParams = HashMap<String, String>()
        // Form fields of the refresh_token grant. inputParams and headerParams are reused as they
        // are if handleDuplicateRefreshToken retries with other client secrets.
        inputParams["client_id"] = IAMConfig.getInstance().cid!!
        inputParams["client_secret"] = handler.getClientSecret(userData.zuid).toString()
        inputParams["refresh_token"] = refreshToken
        inputParams["grant_type"] = "refresh_token"
        inputParams["mzuid"] = userData.zuid
        inputParams["x_mobileapp_migrated"] = "YES"
        val headerParams = Util.getHeaderParam(context)
        // Marks the request with the unconfirmed-token header only when the SDK is set to let
        // unconfirmed users open.
        if(IAMOAuth2SDKImpl.getInstance(context)!!.forceOpenUnconfirmedUser()){
            headerParams["X-MOBILE-UNCONFIRMED-TOKEN"] = true.toString()
        }

        try {
            val networkingUtil = NetworkingUtil.getInstance(context)!!
            networkingUtil.post(
                URLUtils.getIAMOAuthTokenURL(
                    handler.getAccountsBaseURL(userData)
                ), inputParams, headerParams
            ).let {

                if (it.isSuccess) {
                    val response = it.response as JSONObject
                    if (response.has("access_token")) {
                        val dbHelper = dbHelper
                        // The expiry is stored as an absolute time: expires_in is added unchanged
                        // to the current epoch milliseconds. For example, a clock of 1,000,000 and
                        // expires_in of 3,600,000 store 4,600,000.
                        dbHelper?.updateToken(
                            userData.zuid,
                            "AT",
                            response.optString("access_token"),
                            System.currentTimeMillis() + response.optLong("expires_in")
                        )
                        // Drops the old cache entry so the next lookup reloads the new AT row from
                        // the DB.
                        invalidateCache(userData.zuid)

                        // A deviceId from the server is saved only when none is stored yet, so an
                        // existing one is kept.
                        if (response.has("deviceId")) {
                            if (DeviceIDHelper.getDeviceId(context) == null) {
                                val deviceId =
                                    response.optString("deviceId")
                                DeviceIDHelper.saveDeviceId(context, deviceId)
                            }
                        }
                        reentrantLock.unlock()
                        // The token returned here carries the absolute expiry, after
                        // offSetIfNeeded, together with the user's current scopes.
                        iamToken = IAMToken(
                            InternalIAMToken(
                                response.optString("access_token"),
                                offSetIfNeeded(
                                    System.currentTimeMillis() + response.optLong("expires_in"),
                                    forWMS
                                ),
                                userData.currScopes
                            )
                        )
                        return iamToken

                    } else {
                        // The server's error string is used when present; a reply with neither
                        // access_token nor error is treated as NETWORK_ERROR.
                        val errorCode: String = if (response.has("error")) {
                            response.optString("error")
                        } else {
                            IAMErrorCodes.NETWORK_ERROR.getName()
                        }
                        // invalid_mobile_code removes the user locally, then still falls through
                        // to the generic error return below.
                        if (errorCode == IAMErrorCodes.invalid_mobile_code.getName()) {
                            deleteAndRemoveUser(userData)
                        }
                        // unconfirmed_user returns the unc_token with its status, and
                        // sendTokenToApp then opens the unconfirmed-user page with that token.
                        if (errorCode == IAMErrorCodes.unconfirmed_user.getName()) {
                            reentrantLock.unlock()
                            val uncToken = response.optString("unc_token")
                            return IAMToken(uncToken, Util.getErrorCode(errorCode))
                        } else if (errorCode == IAMErrorCodes.invalid_client_secret.getName()) {
                            reentrantLock.unlock()
                            return handleDuplicateRefreshToken(
                                userData.zuid,
                                inputParams,
                                headerParams,
                                forWMS
                            )
                        }
                        // Any other code is mapped through Util.getErrorCode and given a Throwable
                        // carrying the raw server string as its trace; the !! needs that mapping
                        // to be non-null.
                        val errorcode: IAMErrorCodes? = Util.getErrorCode(errorCode)
                        errorcode!!.trace = Throwable(errorCode)
                        reentrantLock.unlock()
                        return IAMToken(errorcode)
                    }
                } else {
                    // A failed request passes on the networking layer's error code and exception.
                    val errorCode = it.iamErrorCodes
                    errorCode!!.trace = it.exception
                    reentrantLock.unlock()
                    return IAMToken(errorCode)
                }
            }
        } catch (e: SQLiteException) {
            // The invalid_client_secret branch unlocks before its retry, which may throw here.
            if (reentrantLock.isHeldByCurrentThread) reentrantLock.unlock()
            // An SQLite failure while refreshing is treated like a rejected client secret and goes
            // through the duplicate-secret retry.
            return handleDuplicateRefreshToken(userData.zuid, inputParams, headerParams, forWMS)
        } catch (e: Exception) {
            // Any other exception is reported as NETWORK_ERROR with the exception as its trace.
            // The lock is released only if this thread still holds it, since several branches
            // unlock before they can throw.
            var errorCode = IAMErrorCodes.NETWORK_ERROR
            errorCode.trace = e
            if (reentrantLock.isHeldByCurrentThread) reentrantLock.unlock()
            return IAMToken(errorCode)
        }
    }

    /**
     * Runs only when the zuid has more than one stored client secret ("CS" rows). It retries the
     * refresh with each secret in turn, skipping failed replies. On the first success it clears
     * the zuid's token rows, writes back the new AT, the refresh token read at the start and the
     * secret that worked, and returns the new token. If there are fewer than two secrets or none
     * works, it logs out the current user and returns a no-user error.
     */
    fun handleDuplicateRefreshToken(
        zuid: String,
        paramsMap: HashMap<String, String>,
        header: HashMap<String, String>,
        forWMS: Boolean
    ): IAMToken {
        val handler = IAMOAuth2SDKImpl.getInstance(context)
        // The refresh token is read before any row is deleted so it can be written back after
        // deleteAllToken.
        var refreshToken = dbHelper?.getToken(zuid, "RT")
        val clientSecrets = dbHelper?.getAllTokens(zuid, "CS")
        // With a single secret there is nothing else to try, so control goes straight to the
        // logout below.
        if (clientSecrets != null && clientSecrets.size > 1) {
            for (token in clientSecrets) {
                // Only client_secret changes between attempts; the other fields keep the values
                // refreshAccessToken put in the map.
                paramsMap["client_secret"] = token.token!!

                NetworkingUtil.getInstance(context)!!
                    .post(
                        URLUtils.getIAMOAuthTokenURL(
                            handler.getAccountsBaseURL(
                                handler.getUser(
                                    zuid
                                )
                            )
                        ), paramsMap, header
                    ).let {

                        if (it.isSuccess) {
                            val response = it.response as JSONObject
                            if (response.has("access_token")) {
                                // Clears the zuid's stored tokens; the three writes below then
                                // rebuild them so that only the working client secret is left.
                                dbHelper?.deleteAllToken(zuid)
                                val currentUser = handler.currentUser
                                // Scopes for the new AT come from the SDK's current user, not from
                                // a lookup by zuid, so a current user must be set or the !!
                                // throws.
                                val currScopes = currentUser!!.currScopes
                                val accessToken = response?.optString("access_token")
                                val time = System.currentTimeMillis()
                                handler.addAccessToken(
                                    zuid, currScopes, accessToken!!,
                                    (response?.optLong("expires_in")!! + time)
                                )
                                handler.setRefreshToken(zuid, refreshToken?.token, handler.currentUser!!.currScopes)
                                handler.setClientSecret(zuid, token.token)

                                return IAMToken(
                                    InternalIAMToken(
                                        response.optString("access_token"),
                                        offSetIfNeeded(
                                            System.currentTimeMillis() + response.optLong("expires_in"),
                                            forWMS
                                        ),
                                        handler.getUser(zuid)?.currScopes
                                    )
                                )
                            }
                        }
                    }

            }
        }
        // Reached when the retry cannot succeed. It removes the current user, not necessarily the
        // zuid's user, and reports a no-user error.
        handler.logoutAndRemoveCurrentUser(null)
        val errorCode = Util.getNoUserErrorCode("No refresh token available in DB - invalid_client_secret")
        return IAMToken(errorCode)
    }

    /**
     * Synchronized on this instance, the same monitor as updateCache and invalidateCache, so cache
     * reads and writes do not interleave. A cached entry is used only if it has not expired for
     * the given WMS mode. Otherwise the AT row is read from the DB and cached even if it too has
     * expired. A missing AT row makes the !! throw a NullPointerException.
     */
    @Synchronized
    private fun getCachedTokenIfPresentOrGetFromDB(
        zuid: String,
        forWMS: Boolean
    ): InternalIAMToken? {
        var token: InternalIAMToken? = null
        if (oauthAccessTokenCache != null) {
            if (oauthAccessTokenCache!!.containsKey(zuid) && !oauthAccessTokenCache!!.get(zuid)!!.hasExpired(forWMS)) {
                Log.d("Hit from Cache")
                token = oauthAccessTokenCache!!.get(zuid)
            }
        }
        if (token == null) {
            // No valid access token in cache, fetching from DB
            token = dbHelper?.getToken(zuid, "AT")
            Log.d("Hit from DB")
            updateCache(zuid, token!!)
        }
        return token
    }

    /**
     * Parses the JSON stored as this app's auth token on the shared account and reads its "token"
     * field. The remaining time is looked up under that token string, then offset for WMS.
     * Malformed JSON gives general_error.
     */
    private fun getTokenFromAccountManagerString(
        authTokenData: String,
        account: Account,
        manager: AccountManager,
        forWMS: Boolean
    ): IAMToken {
        try {

            val json = JSONObject(authTokenData)
            val accessToken = json.optString("token")
            val millisRemaining = getMilliSecondsRemaining(account, manager, accessToken)
            return IAMToken(
                accessToken,
                offSetIfNeeded(millisRemaining, forWMS)
            )

        } catch (e: JSONException) {
            var errorCode = IAMErrorCodes.general_error
            errorCode.trace = e
            return IAMToken(errorCode)
        }
    }

    /**
     * The token counts as valid only when one is stored, no refresh is forced and
     * hasSSOTokenExpired says it is still fresh.
     */
    private fun isValidSSoToken(
        data: UserData,
        authToken: String?,
        forceRefresh: Boolean,
        account: Account,
        manager: AccountManager,
        forWMS: Boolean
    ): Boolean {
        return (authToken != null
                && !forceRefresh
                && !hasSSOTokenExpired(data, account, manager, authToken,forWMS))
    }

    /**
     * Starts as expired and turns valid only when the JSON parses, its scope string equals the
     * user's currScopes exactly, and the remaining time reaches the threshold. For example,
     * 300,000 ms left is expired for WMS (under 420,000) but valid otherwise (at least 60,000).
     * The same scopes in a different order do not match, and parse errors keep it expired.
     */
    private fun hasSSOTokenExpired(
        data: UserData,
        account: Account,
        manager: AccountManager,
        authToken: String?,
        forWMS: Boolean
    ): Boolean {
        var hasExpired = true
        try {
            var json: JSONObject? = null
            if(authToken!=null){
                json = JSONObject(authToken)
            }
            if (json != null) {
                if (data.currScopes == json.optString("scope")) {
                    val accessToken = json.optString("token")
                    if (forWMS){
                        if (getMilliSecondsRemaining(
                                account,
                                manager,
                                accessToken
                            ) < OFFSET_FOR_WMS
                        ) {
                            hasExpired = true
                        } else {
                            hasExpired = false
                        }
                    }else {
                        if (getMilliSecondsRemaining(
                                account,
                                manager,
                                accessToken
                            ) < TIMEOUT_TO_FETCH_TOKEN
                        ) {
                            hasExpired = true
                        } else {
                            hasExpired = false
                        }
                    }
                }
            }
        } catch (e: NullPointerException) {
        } catch (e: JSONException) {
        }

        return hasExpired
    }

    /**
     * The expiry time is kept as AccountManager user data under a key equal to the access token
     * itself, as written in getSSOTokenFromSSOKit. For example, a stored 4,600,000 at a clock of
     * 1,000,000 gives 3,600,000. A missing or unparseable value gives 0, which is below both
     * thresholds.
     */
    private fun getMilliSecondsRemaining(
        account: Account,
        manager: AccountManager,
        authToken: String?
    ): Long {
        var millisRemaining: Long = 0L
        try {
            val expiresAt = manager.getUserData(account, authToken).toLong()
            val currTime = System.currentTimeMillis()
            millisRemaining = expiresAt - currTime
        } catch (e: Exception) {

        }
        return millisRemaining
    }

    /**
     * Runs on the main thread with the result of a token fetch and needs a non-null token. OK sets
     * the current user if none is set and completes the callback. unconfirmed_user sets the
     * current user and opens the unconfirmed page. inactive_refreshtoken opens its page and needs
     * a non-null callback. Any other failure reaches the callback only when one is given.
     */
    @JvmSynthetic
    internal fun sendTokenToApp(
        token: IAMToken?,
        data: UserData,
        callback: IAMTokenCallback?
    ) {
        if (token!!.status == IAMErrorCodes.OK) {
            if (IAMOAuth2SDKImpl.getInstance(context)!!.currentUser == null) {
                IAMOAuth2SDKImpl.getInstance(context)!!.currentUser = data
            }
            callback?.setCalledAndTokenComplete(token)
        } else if (token.status == IAMErrorCodes.unconfirmed_user) {
            IAMOAuth2SDKImpl.getInstance(context)!!.setCurrentUserForInstance(data)
            internalPresentUnconfirmedUserPage(context, data, token, callback)
        } else if (IAMErrorCodes.inactive_refreshtoken == token.status) {
            internalPresentInactiveRefreshTokenPage(data, token, callback!!)
        } else {
            if (callback != null) {
                // An SSO user rejected with invalid_mobile_code also loses the shared
                // AccountManager account before the callback is told.
                if (IAMErrorCodes.invalid_mobile_code == token.status && data.isSSOAccount){
                    val manager = AccountManager.get(context)
                    val account = Account(data.email, "com.zoho.accounts.oneauth")
                    // removeAccountExplicitly exists from API 22; older devices use the
                    // asynchronous removeAccount with an empty callback.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        manager.removeAccountExplicitly(account)
                    } else{
                        manager.removeAccount(account, {}, null)
                    }
                }
                callback.onTokenFetchFailed(token.status)
            }

        }
    }

    /**
     * The config's isFR flag forces a refresh just as forceRefresh does. The cache lookup runs
     * either way, so a missing AT row throws here even when a refresh is forced.
     */
    private fun isValidToken(
        data: UserData,
        forceRefresh: Boolean,
        forWMS: Boolean
    ): Boolean {
        var shouldRefresh = IAMConfig.getInstance().isFR || forceRefresh
        val zuid = data.zuid

        val token = getCachedTokenIfPresentOrGetFromDB(zuid, forWMS)

        return !isTokenExpired(shouldRefresh, forWMS, token)
    }

    /**
     * Because of short-circuiting, the token is dereferenced only when no refresh is forced.
     */
    private fun isTokenExpired(
        shouldRefresh: Boolean,
        forWMS: Boolean,
        token: InternalIAMToken?
    ): Boolean {
        return shouldRefresh || token!!.hasExpired(forWMS)
    }

    /**
     * Asynchronous form: the blocking overload runs on Dispatchers.IO, and its result is passed to
     * sendTokenToApp on the main thread.
     */
    fun internalGetToken(
        data: UserData?,
        forceRefresh: Boolean,
        forWMS: Boolean,
        tokenCallback: IAMTokenCallback
    ) {

        GlobalScope.launch(Dispatchers.IO) {
            //Background Thread
            val deferred = async { internalGetToken(data, forceRefresh, forWMS) }.await()

            withContext(Dispatchers.Main) {
                //Main Thread
                sendTokenToApp(deferred, data!!, tokenCallback)
            }
        }
    }

    /**
     * Blocking form that returns the token or an error IAMToken. A null user gives a no-user
     * error, and a restricted user gives UNAUTHORISED_USER. SSO users go through AccountManager;
     * others go through the cache and DB. Both paths check once without locking, then again inside
     * synchronized(lock), so only the first waiting thread does a refresh.
     */
    fun internalGetToken(
        data: UserData?,
        forceRefresh: Boolean,
        forWMS: Boolean
    ): IAMToken? {

        if (data != null) {

            if(isRestrictedUser(data)){
                return IAMToken(IAMErrorCodes.UNAUTHORISED_USER)
            }

            if (data.isSSOAccount) {
                // The lookup ignores case, but the name check here does not, so an account whose
                // name differs from the email only by case leads to the removal branch.
                val account = getAccountFromAccountManager("com.zoho.accounts.oneauth", data.email)
                if (account != null && account.name == data.email) {
                    val manager = AccountManager.get(context)
                    // The token type is this app's package name. peekAuthToken returns only what
                    // is already stored on the account and does not call the authenticator.
                    val authToken = manager.peekAuthToken(account ,context.packageName)
                    if(isValidSSoToken(data, authToken, forceRefresh,account,manager,forWMS)){
                        return getTokenFromAccountManagerString(authToken!!,account,manager,forWMS)
                    }

                    // Threads that found no valid token queue on lock. The token is read again
                    // because an earlier holder may have fetched and stored a fresh one.
                    synchronized(lock) {
                        // All the threads queue here.
                        val authToken = manager.peekAuthToken(account ,context.packageName)

                        return if(isValidSSoToken(data, authToken, forceRefresh,account,manager,forWMS)){
                            getTokenFromAccountManagerString(authToken!!,account,manager,forWMS)
                        } else {
                            getSSOTokenFromSSOKit(
                                data,
                                forWMS,
                                data.currScopes!!,
                                forceRefresh,
                                context.packageName
                            )
                        }
                    }

                } else {
                    // Without a matching shared account the SSO user cannot get tokens, so the
                    // local user is removed.
                    deleteAndRemoveUser(data)
                    val errorCode = Util.getNoUserErrorCode("No ssoAccount available in account manager or email mismatch - internalGetToken")
                    return IAMToken(errorCode)
                }

            } else {
                // Fast path that runs without the lock when the cached or DB token is still valid.
                if (isValidToken(data, forceRefresh, forWMS)){
                    val token = getCachedTokenIfPresentOrGetFromDB(data.zuid, forWMS)
                    return IAMToken(token!!.token, offSetIfNeeded(token.millisRemaining, forWMS))
                }

                // Rechecks under the lock; only when still invalid does it call
                // refreshAccessToken, which adds the ReentrantLock on top.
                synchronized(lock) {
                    return if (!isValidToken(data, forceRefresh, forWMS)) {
                        // All the threads queue here.
                        refreshAccessToken(data, forWMS, forceRefresh)
                    } else {
                        val token = getCachedTokenIfPresentOrGetFromDB(data.zuid, forWMS)
                        IAMToken(token!!.token, offSetIfNeeded(token.millisRemaining, forWMS))
                    }
                }

            }
        } else {
            //No User
            val errorCode = Util.getNoUserErrorCode("No userData available in currentUser - internalGetToken")
            return IAMToken(errorCode)

        }
    }


    /**
     * For SSO users, a scope set not already covered is written to the user, the current user is
     * reloaded, and the app version is recorded. A forced token fetch for the current user then
     * follows, always with WMS on. Other users call the enhancement endpoint and pass the reply to
     * notifyEnhanceTokenToApp. Any exception there, including a null argument or reply hitting !!,
     * returns an empty token with a code derived from the message.
     */
    fun internalEnhanceScope(
        context: Context,
        user: UserData,
        accessToken: String?,
        newScopes: String?,
        deviceVerifyToken: String?,
        callback: EnhanceTokenCallback?,
        forWMS: Boolean
    ): IAMToken {

        if (user.isSSOAccount) {
            // Both scope strings are normalized with DBHelper.getOrderedScopes before the
            // containment check, so the order of the scopes does not matter.
            val orderedNewScopes = DBHelper.getOrderedScopes(newScopes)
            val olderOrderedScopes = DBHelper.getOrderedScopes(user.currScopes)
            if (!olderOrderedScopes!!.contains(orderedNewScopes)) {
                IAMOAuth2SDKImpl.getInstance(context)!!.updateUserScope(user, newScopes)
                IAMOAuth2SDKImpl.getInstance(context)!!.setCurrentUser(IAMOAuth2SDK.getInstance(context)!!.getUser(user.zuid))
                val appVersion = Util.getAppVersionCode(context)
                DBHelper.getInstance(context)!!.updateEnhancedVersion(user.zuid,appVersion)
            }
            return  internalGetToken(IAMOAuth2SDKImpl.getInstance(context)!!.currentUser,true,true)!!
        } else {
            try {
                val response =
                    enhanceScope(context, user, accessToken!!, newScopes!!, deviceVerifyToken)
                return notifyEnhanceTokenToApp(context, user, response!!, newScopes,forWMS)

            } catch (e: Exception) {

                Log.logNonFatalToJanalytics(e)
                return  IAMToken("", Util.getErrorCode(e.message))
            }
        }

    }

    /**
     * Turns the enhancement reply into an IAMToken. A status of "success" returns the scope_token
     * with status seamless_enhance_failed. "failure" with reason scope_enhanced records the app
     * version, updates the scopes and returns a force-refreshed token. scope_already_enhanced
     * records the version and returns that status. A failed request returns its error code, and
     * any other status or reason ends at general_error.
     */
    fun notifyEnhanceTokenToApp(
        context: Context,
        user: UserData,
        response: IAMNetworkResponse,
        newScopes: String,
        forWMS: Boolean
    ): IAMToken {
        try {
            if (response.isSuccess) {
                val data = response.response as JSONObject
                if (data.optString("status") == "success") {
                    return IAMToken(data.optString("scope_token"),IAMErrorCodes.seamless_enhance_failed)
                } else if (data.optString("status") == "failure") {
                    val reason = data.optString("reason")
                    if (reason.equals("scope_enhanced", ignoreCase = true)) {
                        val appVersion = Util.getAppVersionCode(context)
                        DBHelper.getInstance(context)!!.updateEnhancedVersion(user.zuid,appVersion)
                        IAMOAuth2SDKImpl.getInstance(context)
                            ?.updateUserScope(user, newScopes)
                        return internalGetToken(user,true,false)!!
                    }
                    if (reason.equals("scope_already_enhanced", ignoreCase = true)) {
                        val appVersion = Util.getAppVersionCode(context)
                        DBHelper.getInstance(context)!!.updateEnhancedVersion(user.zuid,appVersion)
                        return IAMToken(IAMErrorCodes.scope_already_enhanced)
                    }
                }
            } else {
                val error = response.iamErrorCodes
                error.trace = response.exception
                return IAMToken(error)
            }
        } catch (e: Exception) {
            Log.logNonFatalToJanalytics(e)

            return IAMToken(Util.getErrorCode(e.message))
        }

        return IAMToken(IAMErrorCodes.general_error)
    }

    /**
     * Builds an enhancement_scope grant using the stored client secret and the caller's access
     * token as a Zoho-oauthtoken Authorization header. It returns the raw reply, or null when the
     * networking util is missing or any exception occurs.
     */
    private fun enhanceScope(
        context: Context,
        data: UserData,
        accessToken: String,
        scopes: String,
        deviceVerifyToken: String?
    ): IAMNetworkResponse? {

        try {
            val tokenTable = dbHelper!!.getToken(data.zuid, "CS")
            val clientSecret = tokenTable!!.token
            val requestParam = HashMap<String, String>()
            requestParam["client_id"] = IAMConfig.getInstance().cid!!
            requestParam["client_secret"] = clientSecret!!
            // The scope field is left out when the config says to skip sending scopes.
            if (!IAMConfig.getInstance().shouldSkipSendingScopes()) {
                requestParam["scope"] = scopes
            }
            if (deviceVerifyToken != null) {
                // A device verify token is sent as Base64 of its UTF-8 bytes. Flag 0 is
                // Base64.DEFAULT, which can insert line breaks in long output. deviceType is sent
                // only along with it.
                val encoded =
                    Base64.encodeToString(deviceVerifyToken.toByteArray(StandardCharsets.UTF_8), 0)

                requestParam["device_verify_token"] = encoded
                requestParam["deviceType"] =
                    "1"
            }
            requestParam["grant_type"] = "enhancement_scope"

            val header = HashMap<String, String>()
            header["Authorization"] =
                "Zoho-oauthtoken " + accessToken

            val networkingUtil = NetworkingUtil.getInstance(context)
            if (networkingUtil != null) {
                return networkingUtil.post(
                    URLUtils.getScopeTokenUrl(data.accountsBaseURL),
                    requestParam,
                    header
                )
            }
        } catch (e:Exception){
            Log.logNonFatalToJanalytics(e)
        }
        return null
    }

    /**
     * Requires a non-null callback when the token is null. SSO users only get an unconfirmed_user
     * failure. Others have the callback, scope and user stored on IAMOAuth2SDKImpl before the
     * unconfirmed-user URL opens in ChromeTabActivity.
     */
    fun internalPresentUnconfirmedUserPage(
        context: Context,
        user: UserData,
        uncToken: IAMToken,
        callback: IAMTokenCallback?
    ) {

        if (uncToken.token != null ) {
            if(user.isSSOAccount){
                callback?.onTokenFetchFailed(IAMErrorCodes.unconfirmed_user)
            } else {
                IAMOAuth2SDKImpl.setTokenCallback(callback)
                IAMOAuth2SDKImpl.getInstance(context)!!.setSpecialCaseScope(user.currScopes)
                IAMOAuth2SDKImpl.getInstance(context)!!.setSpecialCaseUser(user)
                val unconfirmedUserUrl =
                    URLUtils.getUnconfirmedUserUrl(
                        context,
                        user.accountsBaseURL,
                        uncToken.token
                    )
                // The intent carries the URL, the configured tab color and the error code name for
                // ChromeTabActivity.
                val chromeIntent = Intent(context, ChromeTabActivity::class.java)
                chromeIntent.putExtra("com.zoho.accounts.url", unconfirmedUserUrl)
                chromeIntent.putExtra(
                    "com.zoho.accounts.color",
                    IAMConfig.getInstance().chromeTabColor
                )

                // Needed because the context passed in may not be an Activity, and starting an
                // activity from such a context requires a new task.
                chromeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                chromeIntent.putExtra("error_code", uncToken.status.getName())
                val chrome = ChromeTabUtil()
                chrome.startActivityOfChromeTab(chromeIntent, context)
            }
        } else {
            callback!!.onTokenFetchFailed(uncToken.status)
        }
    }

    /**
     * Same pattern as the unconfirmed-user page, using the inc_token URL. It stores the callback
     * and user but not a special-case scope, and with no token it reports the status to the
     * callback.
     */
    fun internalPresentInactiveRefreshTokenPage(
        user: UserData,
        incToken: IAMToken,
        callback: IAMTokenCallback
    ) {

        if (incToken.token != null) {
            IAMOAuth2SDKImpl.setTokenCallback(callback)

            IAMOAuth2SDKImpl.getInstance(context)!!.setSpecialCaseUser(user)
            val inactiveRefreshTokenUrl =
                URLUtils.getInactiveRefreshTokenUrl(user.accountsBaseURL, incToken.token)
            val chromeIntent = Intent(context, ChromeTabActivity::class.java)
            chromeIntent.putExtra("com.zoho.accounts.url", inactiveRefreshTokenUrl)

            chromeIntent.putExtra(
                "com.zoho.accounts.color",
                IAMConfig.getInstance().chromeTabColor
            )
            chromeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            chromeIntent.putExtra("error_code", incToken.status.getName())
            val chrome = ChromeTabUtil()
            chrome.startActivityOfChromeTab(chromeIntent, context)
        } else {
            callback.onTokenFetchFailed(incToken.status)
        }
    }

    fun addNewAccount(
        callback: IAMTokenCallback?,
        extras: Map<String, String>?
    ) {
        IAMOAuth2SDKImpl.getInstance(context)!!
            .presentLoginScreen(callback, extras)
    }

    /**
     * Returns every account of the given type. If AccountManager throws, it returns null.
     */
    private fun getAccountFromAccountManager(accountType: String): Array<Account?>? {
        var accounts: Array<Account?>? = null
        try {
            val manager = AccountManager.get(context)
            accounts = manager.getAccountsByType(accountType)
        } catch (e: Exception) {
            return accounts
        }
        return accounts
    }

    /**
     * Returns the first account whose name equals the email, ignoring case. It returns null when
     * no account matches, when the email is null, or when AccountManager throws.
     */
    fun getAccountFromAccountManager(accountType: String, email: String?): Account? {

        try {
            val manager: AccountManager = AccountManager.get(context)
            val accounts: Array<Account?> = manager.getAccountsByType(accountType)
            for(account in accounts!!){
                if(account!!.name.equals(email,true)){
                    return account
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Builds one SSO UserData from each account of the type, using values stored as AccountManager
     * user data. Scopes come from the config's initScopes, not from the account. It returns null
     * only when the account list cannot be read.
     */
    fun getSSOUserFrom(app: String): MutableList<UserData?>? {
        val accounts: Array<Account?>? = getAccountFromAccountManager(app)
        if (accounts == null) {
            return null
        } else {
            val manager = AccountManager.get(context)
            val mutableListOf = mutableListOf<UserData?>()

            for (account in accounts) {
                val email = account!!.name
                val location = manager.getUserData(account, "location")
                val zuid = manager.getUserData(account, "zuid")
                val name = manager.getUserData(account, "name")
                val scopes = IAMConfig.getInstance().initScopes
                val accountsServer = manager.getUserData(account, "accounts-server")
                val locationMeta = manager.getUserData(account, "X-Location-Meta")
                // The config's location meta is set only if empty, so when there are several
                // accounts the first one's value is kept.
                if(IAMConfig.getInstance().locationMeta == null){
                    IAMConfig.getInstance().setLocationMeta(context,locationMeta)
                }
                val user = UserData(
                    zuid,
                    email,
                    name,
                    true,
                    location,
                    scopes,
                    accountsServer,
                    false
                )
                mutableListOf.add(user)
            }
            return mutableListOf
        }
    }

    /**
     * Fetches without forcing a refresh and without WMS offset. The launch uses GlobalScope's
     * default dispatcher, and the result goes to sendTokenToApp on the main thread.
     */
    fun getOneAuthSSOToken(userData: UserData,callback: IAMTokenCallback?) {
        GlobalScope.launch {
            val token = internalGetToken(userData, false, false)
            withContext(Dispatchers.Main) {
                sendTokenToApp(token, userData, callback)
            }
        }
    }

    /**
     * Returns true only when this app and the package owning the shared accounts have equal signer
     * arrays, compared element by element in order. API 28+ reads signingInfo and older APIs read
     * signatures. A missing package gives false.
     */
    private fun isSameAppSignatures(): Boolean {
        var isSame = false
        try {
            val appSignatures: Array<Signature>?
            val oneAuthSignatures:Array<Signature>?
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                appSignatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners
                oneAuthSignatures = context.packageManager.getPackageInfo("com.zoho.accounts.oneauth", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners
            }else{
                appSignatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                oneAuthSignatures = context.packageManager.getPackageInfo("com.zoho.accounts.oneauth", PackageManager.GET_SIGNATURES).signatures
            }
            isSame = Arrays.equals(appSignatures,oneAuthSignatures)
        } catch (e: PackageManager.NameNotFoundException) {

        }

        return isSame

    }

    /**
     * Any exception, including a missing account hitting !!, counts as not valid, which leads to a
     * network refresh.
     */
    private fun getTokenCheckValidSSO(data: UserData, forceRefresh: Boolean,forWMS: Boolean):Boolean{

        val account = getAccountFromAccountManager("com.zoho.accounts.oneauth", data.email)
        val manager = AccountManager.get(context)
        return try {
            val authToken = manager.peekAuthToken(account ,context.packageName)
            isValidSSoToken(data, authToken, forceRefresh,account!!,manager,forWMS)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Assumes the account and its token exist. It is called only right after getTokenCheckValidSSO
     * returned true under the same lock.
     */
    private fun getTokenFromAccountManager(data: UserData, forWMS: Boolean):IAMToken{

        val account = getAccountFromAccountManager("com.zoho.accounts.oneauth", data.email)
        val manager = AccountManager.get(context)
        val authTokenData = manager.peekAuthToken(account ,context.packageName)
        return getTokenFromAccountManagerString(authTokenData!!,account!!,manager,forWMS)

    }

    /**
     * Refreshes an SSO token with the credentials the shared account holds. The app signature is
     * checked before locking. Under the lock it rechecks, then posts a refresh_token grant with
     * the account's client_id, client_secret and refresh_token. On success it stores a {token,
     * scope} JSON as this package's auth token, with the expiry keyed by the token, which is what
     * internalGetToken and hasSSOTokenExpired read back. Error replies map as in
     * refreshAccessToken, plus inactive_refreshtoken.
     */
    @JvmSynthetic
    internal fun getSSOTokenFromSSOKit(
        data: UserData?,
        forWMS : Boolean,
        scopes: String,
        forceRefresh: Boolean,
        packageName: String
    ): IAMToken {
        // Refuses to read another app's stored credentials unless both apps have the same signers.
        if (!isSameAppSignatures()) {
            val errorCode = IAMErrorCodes.app_signature_failed
            errorCode.trace = Throwable(errorCode.description)
            return IAMToken(errorCode)
        }

        reentrantLock.lock()

        // Rechecks under the lock, since a thread that held it earlier may already have stored a
        // fresh token.
        if(getTokenCheckValidSSO(data!!,forceRefresh,forWMS)){
            val accessToken = getTokenFromAccountManager(data,forWMS)
            reentrantLock.unlock()
            return accessToken
        }


        val handler = IAMOAuth2SDKImpl.getInstance(context)
        val header = Util.getHeaderParam(context)
        header["X-Client-Id"] = IAMConfig.getInstance().cid
        header["x_mobileapp_migrated_s2"] = "true"
        val manager = AccountManager.get(context)
        var zuid : String?
        var userData = data
        val paramsMap = HashMap<String, String>()

        if(userData==null){
            userData = dbHelper?.getSSOUser()
        }
        // A missing shared account removes the local user and returns a no-user error after
        // unlocking.
        val account = getAccountFromAccountManager("com.zoho.accounts.oneauth", userData!!.email)
        try {
            if (account == null) {
                deleteAndRemoveUser(userData)
                reentrantLock.unlock()
                val errorCode = Util.getNoUserErrorCode("No ssoAccount available in account manager - getSSOTokenFromSSOKit")
                return IAMToken(errorCode)
            } else {
                zuid = userData.getZuid()
                val refreshToken = manager.peekAuthToken(
                    account,
                    "refresh_token"
                )
                var clientId = manager.peekAuthToken(
                    account,
                    "client_id"
                )
                // When the account holds no client_id token, a fixed literal client id is sent
                // instead.
                if(clientId==null || clientId==""){
                    clientId = "YOUR_SSO_CLIENT_ID"
                }
                paramsMap.put("client_id",clientId!!)
                paramsMap.put("grant_type","refresh_token")
                // The shared account must hold a client_secret and a refresh_token, or these !! throw
                // into the catch below, which unlocks and returns the error.
                paramsMap.put("client_secret", manager.peekAuthToken(account,"client_secret")!!)
                paramsMap.put("refresh_token",refreshToken!!)
                paramsMap.put("scope",scopes)
                // mzuid is sent only when the user has a non-empty zuid.
                if((zuid!=null) && zuid.isNotEmpty()) {
                    paramsMap.put("mzuid", zuid.toString())
                }
            }
            val networkingUtil = NetworkingUtil.getInstance(context)
            val response = networkingUtil!!.post(
                URLUtils.getIAMOAuthTokenURL(
                    handler.getAccountsBaseURL(
                        handler.getUser(
                            zuid
                        )
                    )
                ), paramsMap, header
            )
            if (response!!.isSuccess) {
                val data = response.response as JSONObject
                if (data.has("access_token")) {
                    val accessToken = data.optString("access_token")
                    // The expiry is an absolute epoch time kept as a string. For example, a clock
                    // of 1,000,000 and expires_in of 3,600,000 give "4600000", which
                    // getMilliSecondsRemaining parses with toLong.
                    val expiryTime = (System.currentTimeMillis() + data.optLong("expires_in")).toString()
                    val json = JSONObject()
                    json.put("token",accessToken)
                    json.put("scope",scopes)
                    // The JSON is stored under the package name as token type, the same type
                    // peekAuthToken reads in internalGetToken. The scope is kept so
                    // hasSSOTokenExpired can compare it with the user's currScopes.
                    manager.setAuthToken(account,packageName,json.toString())
                    manager.setUserData(account,accessToken,expiryTime)
                    if (data.has("deviceId")) {
                        if (DeviceIDHelper.getDeviceId(context) == null) {
                            val deviceId =
                                data.optString("deviceId")
                            DeviceIDHelper.saveDeviceId(context, deviceId)
                        }
                    }
                    // A successful SSO refresh also marks the user as signed in within the DB.
                    if(!userData.isSignedIn) {
                        DBHelper.getInstance(context)!!.updateIsUserSignedIn(userData.zuid,1)
                    }
                    reentrantLock.unlock()
                    return IAMToken(
                        InternalIAMToken(
                            data.optString("access_token"),
                            offSetIfNeeded(
                                System.currentTimeMillis() + data.optLong("expires_in"),
                                forWMS
                            ), handler.getUser(zuid)?.currScopes
                        )
                    )
                } else {
                    val errorCode: String = if (data.has("error")) {
                        data.optString("error")
                    } else {
                        IAMErrorCodes.NETWORK_ERROR.getName()
                    }
                    if (errorCode == IAMErrorCodes.invalid_mobile_code.getName()) {
                        deleteAndRemoveUser(userData)
                    }
                    if (errorCode == IAMErrorCodes.unconfirmed_user.getName()) {
                        val uncToken = data.optString("unc_token")
                        reentrantLock.unlock()
                        return IAMToken(uncToken, Util.getErrorCode(errorCode))
                    } else if (IAMErrorCodes.inactive_refreshtoken.getName() == errorCode) {
                        val incToken = data.optString("inc_token")
                        reentrantLock.unlock()
                        return IAMToken(incToken, Util.getErrorCode(errorCode))
                    }
                    val errorcode: IAMErrorCodes? = Util.getErrorCode(errorCode)
                    errorcode!!.trace = Throwable(errorCode)
                    reentrantLock.unlock()
                    return IAMToken(errorcode)
                }
            } else {
                val errorCode = response.iamErrorCodes
                errorCode?.trace = response.exception
                reentrantLock.unlock()
                return IAMToken(errorCode)
            }

        } catch (e: Exception) {
            // Any exception inside the try unlocks and returns a code derived from the exception.
            reentrantLock.unlock()
            return IAMToken(Util.getErrorCode(e))
        }
    }

    /**
     * Requires a non-null user and picks SSO or DB cleanup by account kind.
     */
    fun deleteAndRemoveUser(data: UserData?) {
        if (data!!.isSSOAccount) {
            deleteAndRemoveSsoUser(data)
        } else {
            deleteAndRemoveGuestUser(data)
        }

    }

    /**
     * Deletes the user's DB row, drops the cache entry, clears the current user if it is this user
     * and removes the stored transformed_url preference.
     */
    private fun deleteAndRemoveGuestUser(data: UserData) {
        dbHelper?.deleteUser(data.zuid)
        invalidateCache(data.zuid)
        removeCurrentUser(data)
        Util.removeFromStoredPref(context, "transformed_url")
        android.util.Log.e("isUserSignedIn","::"+IAMOAuth2SDK.getInstance(context)!!.isUserSignedIn)
    }

    /**
     * For a non-SSO user it revokes the refresh token on the server. Success deletes the user
     * locally. On failure with a listener and removeFromServer false, it deletes locally and still
     * reports success; otherwise it reports failure and keeps the user. With no stored refresh
     * token nothing is sent and neither listener method runs. An SSO user is removed locally with
     * success reported, and a null user just clears the current user.
     */
    fun revoke(removeFromServer: Boolean, user: UserData?, logoutListener: IAMOAuth2SDK.OnLogoutListener?) {
        val handler = IAMOAuth2SDKImpl.getInstance(context)
        if (user != null) {
            if (!user.isSSOAccount) {
                var refreshToken = handler.getRefreshToken(user.zuid)
                revoke(user.accountsBaseURL,refreshToken,object:IAMOAuth2SDK.OnLogoutListener{
                    override fun onLogoutSuccess() {
                        deleteAndRemoveGuestUser(user)
                        logoutListener?.onLogoutSuccess()
                    }

                    override fun onLogoutFailed() {
                        if (logoutListener != null && !removeFromServer) {
                            deleteAndRemoveGuestUser(user)
                            logoutListener.onLogoutSuccess()
                        } else {
                            logoutListener?.onLogoutFailed()
                        }                    }

                })

            } else {
                deleteAndRemoveSsoUser(user)
                logoutListener?.onLogoutSuccess()
            }

        } else {
            handler.currentUser = null
        }
    }

    /**
     * Clears the current user if it matches and blanks this app's auth token on the shared
     * account, leaving the account itself in place.
     */
    private fun deleteAndRemoveSsoUser(data: UserData) {
        removeCurrentUser(data)
        val manager = AccountManager.get(context)
        val account = getAccountFromAccountManager("com.zoho.accounts.oneauth", data!!.email)
        if(account!=null) {
            manager.setAuthToken(account, context.packageName, "")
        }
        Util.removeFromStoredPref(context, "transformed_url")
    }

    /**
     * The current user is cleared only when its zuid equals the given user's zuid.
     */
    fun removeCurrentUser(data: UserData?) {
        val handler = IAMOAuth2SDKImpl.getInstance(context)
        if (IAMOAuth2SDKImpl.getInstance(context)!!.currentUser != null) {
            if (data!!.zuid == IAMOAuth2SDKImpl.getInstance(context)!!.currentUser?.zuid) {
                handler!!.currentUser = null
            }
        }

    }


    /**
     * Sends a GET with the refresh token as the "token" parameter and maps the success and failure
     * callbacks to the listener. A null refresh token sends nothing.
     */
    fun revoke(baseUrl : String?, refreshToken: String?, listener: IAMOAuth2SDK.OnLogoutListener?) {

        if(refreshToken!=null) {
            val url = URLUtils.getRevokeTokenURL(baseUrl)
            val params = HashMap<String, String>()
            params.put("token", refreshToken)
            val networking = NetworkingUtil.getInstance(context)
            networking!!.get(url, params, Util.getHeaderParam(context),{
                listener?.onLogoutSuccess()
            }, {
                listener?.onLogoutFailed()
            })
        }
    }





    /**
     * Synchronized on the same monitor as the cache lookup; it removes the zuid's entry if
     * present.
     */
    @Synchronized
    private fun invalidateCache(zuid: String) {
        if (oauthAccessTokenCache != null) {
            if (oauthAccessTokenCache!!.containsKey(zuid)) {
                oauthAccessTokenCache?.remove(zuid)
                Log.d("zuid= $zuid Invalidated from Cache")
            }
        }
    }

    /**
     * Replaces the zuid's cached token. It does nothing before getInstance has created the map.
     */
    @Synchronized
    private fun updateCache(zuid: String, token: InternalIAMToken) {
        if (oauthAccessTokenCache != null) {
            oauthAccessTokenCache!!.put(zuid, token)

        }

    }

    /**
     * A user is restricted only when the config limits login to one email and this user's email
     * differs. Such a user gets a revoke with no listener, and the caller receives true.
     */
    private fun isRestrictedUser(data:UserData):Boolean{
        val restrictedEmail = IAMConfig.getInstance().restrictedEmail
        if (IAMConfig.getInstance().isLoginRestricted && restrictedEmail != null
            && restrictedEmail != data.email) {
            revoke(false,data,null)
            return true
        }
        return false
    }

    /**
     * First of two google native sign-in steps: exchanges the auth code, then hands the reply to
     * handleIAMNetworkResponse. On the main thread the request runs on Dispatchers.IO inside a
     * GlobalScope coroutine; on other threads it runs directly. Exceptions raised on the calling
     * thread are reported to the callback.
     */
    fun getAuthTokenForGoogleNative(
        activity: Activity,
        callback: IAMTokenCallback?,
        authCode: String
    ) {
        try {
            if (Util.isMainThread()) {
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        getAuthTokenForGoogleNative(authCode)
                    }.let {
                        handleIAMNetworkResponse(activity, callback, it)
                    }
                }
            } else {
                getAuthTokenForGoogleNative(authCode)!!.let {
                    handleIAMNetworkResponse(activity, callback, it)
                }
            }
        }catch (e:Exception){
            Log.logNonFatalToJanalytics(e)
            callback?.onTokenFetchFailed(Util.getErrorCode(e))
        }
    }

    /**
     * Needs a non-null reply. On success its "tok" value starts the second step; otherwise the
     * networking error, with its exception as trace, goes to the callback.
     */
    private fun handleIAMNetworkResponse(
        activity: Activity,
        callback: IAMTokenCallback?,
        response: IAMNetworkResponse?
    ) {
        if(response!!.isSuccess){
            val jsonObject = response.response as JSONObject
            val token = jsonObject.optString("tok")
            getOAuthTokenForGoogleNative(activity,callback,token)
        } else {
            val error = response.iamErrorCodes
            error.trace = response.exception
            callback?.onTokenFetchFailed(error)
        }
    }

    /**
     * Builds the authorization URL from the "tok" value and opens it with startChromeTabActivity.
     * On the main thread this happens in a GlobalScope coroutine.
     */
    private fun getOAuthTokenForGoogleNative(
        activity: Activity,
        callback: IAMTokenCallback?,
        token: String
    ) {
        try {
            if (Util.isMainThread()) {
                GlobalScope.launch {
                    val url = getOAuthTokenForGoogleNative(activity, token)
                    IAMOAuth2SDKImpl.getInstance(activity)!!.startChromeTabActivity(url, 2)
                }
            } else {
                val url = getOAuthTokenForGoogleNative(activity, token)
                IAMOAuth2SDKImpl.getInstance(activity)!!.startChromeTabActivity(url, 2)
            }
        }catch (e:Exception){
            Log.logNonFatalToJanalytics(e)
            callback?.onTokenFetchFailed(Util.getErrorCode(e))
        }
    }

    /**
     * Posts with provider "google", sending the auth code both as the Authorization header and as
     * id_data. It returns null when there is no networking util.
     */
    fun getAuthTokenForGoogleNative(
        authCode: String
    ) : IAMNetworkResponse? {
        val headers = HashMap<String,String>()
        headers["Authorization"] = authCode
        val inputParams = HashMap<String, String>()
        inputParams["provider"] = "google"
        inputParams["id_data"] = authCode
        inputParams["c_id"] = IAMConfig.getInstance().cid!!

        val networkUtil = NetworkingUtil.getInstance(context)
        val networkResponse = networkUtil?.post(
            URLUtils.getIAMAuthTokenUrlForGoogleNative(),
            inputParams,
            headers
        )
        return networkResponse

    }

    /**
     * Makes no network call. It builds an authorization-code request URL (response_type code,
     * offline access) with the token from the first step, the configured client id, redirect URL
     * and initial scopes, the stored "publickey" preference as ss_id, and app-verify parameters.
     * Config values that are null make the !! throw.
     */
    internal fun getOAuthTokenForGoogleNative(context: Context, token: String): String? {
        val headers =
            HashMap<String, String>()
        headers["Authorization"] =
            token
        val inputParams =
            HashMap<String, String>()
        inputParams["fs_token"] = token
        inputParams["response_type"] = "code"
        inputParams["client_id"] = IAMConfig.getInstance().cid!!
        inputParams["redirect_uri"] = IAMConfig.getInstance().redirectUrl!!
        inputParams["scope"] = IAMConfig.getInstance().initScopes!!
        inputParams["ss_id"] =
            Util.getFromStoredPref(
                context,
                "publickey"
            )
        inputParams["newmobilepage"] = "true"
        inputParams["app_verify"] = URLUtils.getAppVerifyParams(context)
        inputParams["is_android"] = "true"
        inputParams["is_new_encr"] = "true"
        inputParams["access_type"] = "offline"

        return URLUtils.getIAMOAuthTokenUrlForGoogleNative(inputParams)
    }

}

package com.zoho.accounts.zohoaccounts

import android.content.Context
import callbacks.UserStateCallback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sync.SyncFailureCallback
import kotlin.coroutines.resume

internal class AccountsManager {

    private fun deliverToken(token: AuthResult, callback: AuthCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                dispatchTokenResult(token, callback)
            }
        }
    }

    /**
     * The listener is always invoked on the main thread, with the token even when user is null;
     * the processing step is skipped for a null user.
     */
    private fun fetchToken(user: Account2?, tokenManager: TokenManager, listener: AccountListener?) {
        CoroutineScope(Dispatchers.IO).launch {
            val token = withContext(Dispatchers.IO) {
                tokenManager.fetchToken(user, false, false)
            }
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
     * Runs under the mutex, so concurrent triggers for one user cannot both read and reset the
     * sync counter and start duplicate launch syncs.
     */
    private fun checkLaunchSync(mutex: Mutex, zuid: String, token: AuthResult, user: Account2) {
        CoroutineScope(Dispatchers.IO).launch {
            mutex.withLock {
                if (isUserSignedIn(zuid) && isTokenValid(token)) {
                    val isLaunchSyncNeeded: Boolean = Utils.isLaunchSyncNeeded(mContext, zuid)
                    if (isLaunchSyncNeeded) {
                        val syncCount = PrefHelper.getInt(mContext, zuid)
                        val launchSyncStartTimeKey = zuid + "_launch_sync_start_time"
                        val launchSycStartTime = PrefHelper.getLong(mContext, launchSyncStartTimeKey)
                        // Below 10 stored attempts launch sync runs directly; from 10 up it needs
                        // a new SDK version or an elapsed interval.
                        if (syncCount >= 10) {
                            var ssoKitVersion = PrefHelper.getString(mContext, "ssokit_version")
                            if (ssoKitVersion == null) {
                                ssoKitVersion = PrefHelper.getString(mContext, zuid + "_ssokit_version")
                            }
                            val refreshedVersion = PrefHelper.getString(mContext, user.zuid + "_launch_sync_refresh")
                            // The version counts as new only when neither the stored SDK version
                            // nor the recorded refresh marker equals this build's version string.
                            val isNewVersion = !((ssoKitVersion != null && ssoKitVersion == "6.4.6-beta9") ||
                                    refreshedVersion == "6.4.6-beta9")
                            // At the limit, only a new SDK version or an elapsed interval restarts launch sync
                            if (isNewVersion || Utils.hasLaunchSyncIntervalPassed(launchSycStartTime)) {
                                // Recording the refresh marker means the new-version path restarts
                                // the sync once per version, not on every launch.
                                if (isNewVersion) {
                                    PrefHelper.setString(mContext, user.zuid + "_launch_sync_refresh", "6.4.6-beta9")
                                }
                                // The counter and start time are reset before the sync runs, so
                                // the next check starts counting from zero.
                                PrefHelper.setInt(mContext, zuid, 0)
                                PrefHelper.setLong(mContext, launchSyncStartTimeKey, -1L)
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

    private fun launchSyncRequest(tokenManager: TokenManager, context: Context, token: AuthResult, user: Account2) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = tokenManager.createSyncRequest(context, token, user)
            withContext(Dispatchers.Main) {
                sendSyncRequest(context, request, token, user)
            }
        }
    }

    private fun refreshAwareListener(currentAccount: Account2, listener: AccountListener?): AccountListener =
        object : AccountListener() {
            override fun onSuccess(result: AuthResult?) {
                // For an account that needs a refresh, the flag is stored and the current account
                // is reloaded from the database before the caller hears of success.
                if (currentAccount.needsRefresh) {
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

    private fun tokenCallbackListener(callback: AuthCallback): AccountListener = object : AccountListener() {

        override fun onCancel() {
            // Not implemented
        }

        override fun onError(errorCode: AuthError) {
            // Errors reach the callback as onCancel with an empty token string carrying the error
            // code, since this callback type has no error method.
            callback.onCancel(AuthResult("", errorCode))
        }

        override fun onSuccess(iamToken: AuthResult) {
            callback.onSuccess(iamToken)
        }

    }

    /**
     * The continuation is resumed only while active, so a late reply after cancellation is dropped
     * rather than resuming twice.
     */
    private fun verificationSuccessListener(continuation: CancellableContinuation<AuthResult>) =
        U1.f_2 { response: l2.e_2 ->
            if (continuation.isActive) {
                continuation.resume(AuthResult(response.a(), AuthError.OK))
            }
        }

    private fun verificationFailureListener(continuation: CancellableContinuation<AuthResult>) =
        U1.e_2 { exception ->
            val error = AuthError.device_verification_failed
            // The failure keeps the original exception as its trace, so the generic
            // device_verification_failed error can still be diagnosed.
            error.setTrace(exception)
            if (continuation.isActive) {
                continuation.resume(AuthResult(error))
            }
        }

    private fun tokenUpdateListener(
        token: AuthResult,
        user: Account2,
        accessToken: String,
        callback: UserStateCallback
    ): AccountListener = object : AccountListener() {
        override fun onSuccess(result: AuthResult?) {
            // The stored token time is updated only when the original token carried no error; the
            // result is forwarded either way.
            if (token.errorCode == AuthError.OK) {
                AccountDatabase.getInstance(mContext).updateTokenTime(user.zuid, accessToken, System.currentTimeMillis())
            }
            notifyResult(result, callback)
        }

        override fun onError(error: AuthError?) {
            // invalid_mobile_code is an expected user input error, so it is not logged.
            if (error != AuthError.invalid_mobile_code) {
                ErrorLogger.log(Throwable("zuid:${error?.name}:${error?.getDescription()}"))
            }
            notifyResult(AuthResult(error), callback)
        }

        override fun onCancel() {}
    }

    private fun newUserCallback(
        userJson: JSONObject,
        zuid: String,
        isSSOAccount: Boolean,
        location: String,
        accessToken: String,
        callback: Account2.UserCallback?
    ): UserStateCallback {
        // Missing JSON fields come back as empty strings from optString, so the account is built
        // even with partial user data.
        val addUser = {
            val email = userJson.optString("Email")
            val displayName = userJson.optString("Display_Name")
            val firstName = userJson.optString("First_Name")
            val lastName = userJson.optString("Last_Name")
            val user = Account2(
                zuid, email, displayName, isSSOAccount, location, AccountsConfig.getInstance().scope,
                accessToken, true, "0", false, false, firstName, lastName
            )
            callback?.onSuccess(user)
        }
        return object : UserStateCallback {
            /**
             * An existing user is reported as user_already_logged_in with the zuid as its
             * description; no account object is built.
             */
            override fun onUserExists(token: AuthResult?) {
                val error = AuthError.user_already_logged_in
                error.setDescription(zuid)
                callback?.onError(error)
            }

            override fun onUserNotExists() {
                addUser()
            }
        }
    }

    private fun launchSyncCallback(context: Context, user: Account2, token: AuthResult): SyncFailureCallback =
        object : SyncFailureCallback {
            override fun onComplete(message: String) {
                val currentAppVersion = Utils.getAppVersion(context)
                // The versions are saved only when the app version is known, so a later check does
                // not compare against an empty version.
                if ("6.4.6-beta9".isNotEmpty() && currentAppVersion.isNotEmpty()) {
                    PrefHelper.setString(mContext, user.zuid + "_ssokit_version", "6.4.6-beta9")
                    PrefHelper.setString(mContext, user.zuid + "_app_version", currentAppVersion)
                }
                // Success sets the launch sync status to 0; failure sets it to 10.
                Utils.setLaunchSyncStatus(context, token, 0)
                ErrorLogger.log(Exception(message))
            }

            override fun onError(errorCodes: AuthError) {
                Utils.setLaunchSyncStatus(context, token, 10)
                ErrorLogger.report(Exception(errorCodes.getDescription()), mContext)
            }
        }

}

package com.zoho.accounts.zohoaccounts

import android.content.Context
import g3.SessionAction
import i3.AccountInfo
import i3.AuthErrorCallback
import j3.ServiceClient
import j3.ServiceResponse
import app.verification.SilentVerificationConfigs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.root.ResultCallback

class AccountsManager {
    internal class RequestHeaderCallback internal constructor(private val url: String, private val accountsManager: AccountsManager, private val tag: String) : ResultListener {
        override fun onTabData(headers: MutableMap<String, String>) {
            var mURL = url
            var serviceClient: ServiceClient?

            val details = HashMap<String?, String?>()
            // Every request built here carries new_verify=true in its body parameters, whichever
            // thread sends it.
            details["new_verify"] = "true"

            if (currentUser != null) {
                if (currentUser!!.requiresClientId()) {
                    val cid = AccountsConfig.getInstance().cid
                    headers["X-Client-Id"] = cid
                }
            }

            // This dereferences currentUser without the null check used above, so it assumes a
            // signed-in user; the X-Client-Id header is only added when that user requires a
            // client id.
            mURL = currentUser!!.let { UrlBuilder.buildUrl(it!!.getAccountsUrl(), mURL) }

            if (NetworkChecker.shouldRunInBackground()) {
                // Send the request on the IO dispatcher and hand the response back on the main thread
                GlobalScope.launch(Dispatchers.IO) {
                    var result:  ServiceResponse? = null
                    serviceClient = ServiceClient.getInstance(accountsManager.getContext())
                    result = serviceClient?.request(mURL,details,headers)

                    withContext(Dispatchers.Main) {
                        // handleResponse receives the original url, not the expanded mURL, so the
                        // tag and url passed back match what the caller supplied.
                        accountsManager.handleResponse(tag, url, result)
                    }
                }
            } else {
                 // Without background execution the request runs on the calling thread and
                 // handleResponse is called synchronously on that same thread.
                 var result: ServiceResponse ?= null
                 serviceClient = ServiceClient.getInstance(accountsManager.getContext())
                 result = serviceClient?.request(mURL,details,headers)
                accountsManager.handleResponse(tag, url, result)
            }
        }

        override fun onCloseReason(errorCode: AuthError) {
            val listener: AccountListener? = accountListener
            listener?.onError(errorCode)
        }

    }

    internal class ForwardingCallback internal constructor(
        private val listener: AuthErrorCallback, private val accountsManager: AccountsManager, private val userData: UserData?,
        private val config: SilentVerificationConfigs, private val flag: Boolean
    ) : AuthErrorCallback {
        override fun onSuccess() {
            listener.onSuccess()
        }

        override fun onError(error: AuthError) {
            // Any error from the wrapped call is not forwarded; it falls back to processToken with
            // the config's FCM token, and the listener only learns the outcome from that second
            // attempt.
            accountsManager.processToken(userData, config.fcmToken, listener, flag)
        }


    }

    /**
     * Empty listener for callers that need an AccountListener but ignore every outcome.
     */
    private class NoOpListener : AccountListener() {
        override fun onSuccess(callback: AuthResult) {}
        override fun onError(callback: AuthError) {}
        override fun onCancelled() {}
    }

    private suspend fun fetchAndApply(userDataStore: UserDataStore, context: Context, authResult: AuthResult, userData: UserData, accountsManager: AccountsManager, accountInfo: AccountInfo){
        // The fetch runs on IO and the result is applied on Main, so applyResponse always sees the
        // finished response on the UI thread.
        val response = withContext(Dispatchers.IO){
            userDataStore.fetchResponse(context, authResult, userData)
        }
        withContext(Dispatchers.Main) {
            accountsManager.applyResponse(response, accountInfo)
        }
    }

    private  suspend fun signIn(accountsManager:AccountsManager, userData:UserData, authResult:AuthResult, value:String, callback:AuthCallback){
        val userDataStore = UserDataStore.getInstance(accountsManager.getContext())
        val result = userDataStore.updateAuthResult(accountsManager.getContext()!!, userData, authResult, value)
        withContext(Dispatchers.Main){
            accountsManager.notifyAuthResult(result, callback)
        }
    }
    private fun closeAccount(authResult:AuthResult, accountsManager:AccountsManager, userData:UserData, callback:ResultCallback){
        // The close_account action time is stored only when the result is OK, yet
        // handleActionResult is called for both success and failure.
        if (authResult.getErrorCode() == AuthError.OK) {
            AccountDatabase.getInstance(accountsManager.getContext())
                .updateActionTime(userData.getUserId(), "close_account", System.currentTimeMillis())
        }
        accountsManager.handleActionResult(userData, authResult, callback, "close_account")
    }
    private fun loadSession(userDataStore:UserDataStore, userData:UserData?):UserData?{
        // Both boolean flags are fixed, so every caller refreshes with the same options.
        return userDataStore.refreshUserData(userData, true,false)
    }
    private fun reportError(accountsManager:AccountsManager, userData:UserData?, authResult:AuthResult?, callback:ResultCallback, action:SessionAction){
        accountsManager.handleActionResult(userData, authResult, callback, action.name)
    }
    private fun notifyOk(callback:ResultCallback){
        callback.onComplete(AuthResult(AuthError.OK))
    }
    private fun loadAccount(userDataStore:UserDataStore, userData:UserData?): UserData? {
        return userDataStore.refreshUserData(userData, true,false)
    }
    private suspend fun resolve(accountsManager:AccountsManager, userData:UserData): UserData? {
        return accountsManager.resolveUser(userData)
    }
    private suspend fun retryResolve(accountsManager:AccountsManager, userData:UserData): UserData? {
        return accountsManager.resolveUser(userData)
    }

}

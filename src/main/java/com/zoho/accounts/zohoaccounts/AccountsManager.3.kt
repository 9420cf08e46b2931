package com.zoho.accounts.zohoaccounts

import closeaccount.CloseAccountCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import login.LoginRequest

internal fun AccountsManager.userFetchCallback(
    location: String,
    refreshToken: String,
    tokenResponse: TokenResponse,
    scopes: String,
    loginType: String,
    accountsUrl: String,
): Account.UserFetchCallback = object : Account.UserFetchCallback {
    override fun onUserFetched(userData: Account) {
        // The location is set first so the account applied and announced below carries it.
        userData.setLocation(location)
        applyUserAndToken(userData, refreshToken, tokenResponse, scopes, AccountsManager.sessionHolder.authCallback(), loginType)
        // Listeners are told only after the user and token have been applied.
        notifyUserSignedIn(userData, AuthResult(tokenResponse))
    }

    override fun onUserFetchFailed(errorCode: AuthError) {
        if (errorCode == AuthError.user_already_logged_in) {
            // The account is already signed in: drop the new token and log the existing account in again.
            AccountRepository.getInstance(context()).revokeRefreshToken(accountsUrl, refreshToken, null)
            // The error's message is used as the key to find the already signed-in account. If no
            // account matches, no callback or error is delivered after the revoke.
            val account = findUser(errorCode.message())
            if (account != null) {
                reLogin(account, object : TokenCallback() {
                    override fun onTokenFetchComplete(token: AuthResult?) {
                        // The stored copy is deleted only after re-login succeeds. A failed
                        // re-login leaves it in place.
                        UserStore.getInstance(context()).delete(account)
                        finishLogin(loginType, token, AccountsManager.sessionHolder.authCallback())
                    }

                    override fun onTokenFetchFailed(error: AuthError?) {
                        // Falls back to the original user_already_logged_in error when re-login
                        // gives no error.
                        onLoginError(loginType, error ?: errorCode)
                    }

                    override fun onTokenFetchInitiated() {}
                })
            }
            return
        }
        onLoginError(loginType, errorCode)
    }
}

/**
 * Returns a lambda. Nothing is fetched until a coroutine scope runs it.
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

internal fun AccountsManager.syncUserTask(user: Account): suspend CoroutineScope.() -> AuthResult = {
    if (!user.isActive()) {
        val error = AuthError.NETWORK_ERROR
    }
    prepareUserData(user)
    val token = AccountRepository.getInstance(context()).syncUser(user, false, false)
    withContext(Dispatchers.IO) {
        // Sign-in listeners are notified on the IO dispatcher here, not on Main.
        notifyUserSignedIn(user, token)
    }
    token
}

internal fun AccountsManager.loginErrorTask(loginType: String, error: AuthError): suspend CoroutineScope.() -> Unit = {
    // Google sign-in and sign-up flows are reset instead of reporting the error.
    if ("GSignIn" != loginType && "GSignUp" != loginType) {
        // With no auth callback registered, the error is dropped.
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchFailed(error)
    } else {
        AccountsManager.sessionHolder.resetGoogleSignIn()
    }
}

internal suspend fun AccountsManager.completeLoginRequest() {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser(), true, false)
    }
    withContext(Dispatchers.Main) {
        // Throws if no login request is held in the session when the sync completes.
        completeRequest(token, AccountsManager.sessionHolder.loginRequest()!!)
    }
}

internal suspend fun AccountsManager.fetchAndDeliverToken() {
    val token = withContext(Dispatchers.IO) {
        // Throws if there is no current user. The sync runs on IO and the result is delivered on
        // Main.
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

internal fun AccountsManager.deliverTokenTask(): suspend CoroutineScope.() -> Unit = {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

fun AccountsManager.closeAccountCallback(): CloseAccountCallback = object : CloseAccountCallback {
    override fun onCloseAccountFailed(error: AuthResult) {
        // The failure is forwarded as the error carried inside the result.
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchFailed(error.error())
    }

    override fun onAccountClosed() {
        // A successful close is reported as a completed fetch whose result carries close_account,
        // not as a failure.
        AccountsManager.sessionHolder.authCallback()?.onTokenFetchComplete(AuthResult(AuthError.close_account))
    }
}

internal suspend fun AccountsManager.syncAndDeliverToken() {
    val token = withContext(Dispatchers.IO) {
        AccountRepository.getInstance(context()).syncUser(AccountsManager.sessionHolder.currentUser()!!, true, false)
    }
    withContext(Dispatchers.Main) {
        deliverToken(AccountsManager.sessionHolder.currentUser(), token, AccountsManager.sessionHolder.authCallback())
    }
}

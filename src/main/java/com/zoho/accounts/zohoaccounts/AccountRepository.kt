/*
 * Defines the TokenManager contract and AccountRepository, a process-wide implementation. It looks
 * the account up in DBHelper, asks AccountsHandler for a token and turns the handler's status into
 * an AuthResult. It also passes token revocation to AccountsHandler.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context

/**
 * Fetches the tokens of a login flow's accounts.
 */
interface TokenManager {
    fun fetchToken(user: Account2?, forceRefresh: Boolean, forWMS: Boolean): AuthResult

    fun createSyncRequest(context: Context, token: AuthResult, user: Account2): Map<String, String>
}

/**
 * Tokens of AccountsManager's accounts, got through AccountsHandler from the stored user.
 */
class AccountRepository private constructor(private val context: Context) : TokenManager {

    companion object {
        private var instance: AccountRepository? = null

        @Synchronized
        fun getInstance(context: Context): AccountRepository {
            // Created once, holding the application context when there is one so no activity is
            // kept alive; later calls return the first instance whatever context they pass.
            return instance ?: AccountRepository(context.applicationContext ?: context).also { instance = it }
        }
    }

    /**
     * A token for the account; an account that is not stored gets no_user's code as
     * invalid_mobile_code.
     */
    fun syncUser(user: Account?, forceRefresh: Boolean, forWMS: Boolean): AuthResult {
        val userData = user?.let { DBHelper.getInstance(context).getUser(it.zuid) }
        // When AccountsHandler.getInstance gives null there is no token, and the result is
        // NETWORK_ERROR.
        val token = AccountsHandler.getInstance(context)?.internalGetToken(userData, forceRefresh, forWMS)
        return when {
            token == null -> AuthResult(AuthError.NETWORK_ERROR)
            // Only an OK status carries the token string; any status other than OK or
            // NETWORK_ERROR becomes invalid_mobile_code.
            token.status == IAMErrorCodes.OK -> AuthResult(token.token, AuthError.OK)
            token.status == IAMErrorCodes.NETWORK_ERROR -> AuthResult(AuthError.NETWORK_ERROR)
            else -> AuthResult(AuthError.invalid_mobile_code)
        }
    }

    override fun fetchToken(user: Account2?, forceRefresh: Boolean, forWMS: Boolean): AuthResult =
        syncUser(user, forceRefresh, forWMS)

    override fun createSyncRequest(context: Context, token: AuthResult, user: Account2): Map<String, String> =
        mapOf("mzuid" to user.zuid, "app_version" to Util.getAppVersion(context))

    fun revokeRefreshToken(accountsUrl: String, refreshToken: String, listener: IAMOAuth2SDK.OnLogoutListener?) {
        // When no AccountsHandler is available, nothing is revoked and the listener is never
        // called.
        AccountsHandler.getInstance(context)?.revoke(accountsUrl, refreshToken, listener)
    }
}

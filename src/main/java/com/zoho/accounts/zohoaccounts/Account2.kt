/*
 * Declares the Account contract the login flows use and Account2, its one implementation here,
 * which holds a stored user's details and turns them into UserData.
 */
package com.zoho.accounts.zohoaccounts

/**
 * An account as the login flows of AccountsManager see it.
 */
interface Account {
    val zuid: String

    interface UserFetchCallback {
        fun onUserFetched(userData: Account)
        fun onUserFetchFailed(errorCode: AuthError)
    }

    fun setLocation(location: String)
    fun isActive(): Boolean
    fun requiresClientId(): Boolean
    fun getAccountsUrl(): String?
    fun toUserData(scopes: String?): UserData
}

/**
 * Only location can change after construction; every other detail is fixed when the account is
 * built, as AccountDatabase.getAccount does.
 */
class Account2(
    override val zuid: String,
    val email: String,
    val displayName: String,
    val isSSOAccount: Boolean,
    private var location: String?,
    val scopes: String?,
    val accessToken: String?,
    val isSignedIn: Boolean,
    val status: String,
    val needsRefresh: Boolean,
    val hasBadge: Boolean,
    val firstName: String?,
    val lastName: String?,
    private val accountsUrl: String? = null
) : Account {
    interface UserCallback {
        fun onSuccess(user: Account2)
        fun onError(error: AuthError)
    }

    override fun setLocation(location: String) {
        this.location = location
    }

    override fun isActive(): Boolean = isSignedIn

    /**
     * Requests for an account of another data centre name this app's client id.
     */
    override fun requiresClientId(): Boolean = getAccountsUrl() != IAMConfig.getInstance().baseUrl

    /**
     * With no accountsUrl the config's base URL is used, so requiresClientId compares that URL
     * with itself and gives false.
     */
    override fun getAccountsUrl(): String? = accountsUrl ?: IAMConfig.getInstance().baseUrl

    /**
     * Uses the scopes passed in, not the account's own scopes field.
     */
    override fun toUserData(scopes: String?): UserData =
        UserData(zuid, email, displayName, isSSOAccount, location, scopes, getAccountsUrl(), isSignedIn)
}

/*
 * Three thin wrappers for AccountsManager. AccountDatabase turns DBHelper users into Account2 and
 * records per-user numbers in PreferenceStore. UserStore deletes users through DBHelper, and
 * UserDataStore fetches user info over ServiceClient and reads users back from DBHelper. None of
 * them keeps state beyond its context, and each getInstance builds a new object.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context

/**
 * AccountsManager's view of the stored accounts: DBHelper's users as Account2, and the times and
 * flags it records for them in the library preferences.
 */
class AccountDatabase private constructor(private val context: Context) {

    companion object {
        /**
         * A null context fails with a NullPointerException at the !! check.
         */
        @JvmStatic
        fun getInstance(context: Context?): AccountDatabase = AccountDatabase(context!!)

        /**
         * Scopes in the form they are stored and compared in.
         */
        @JvmStatic
        fun encode(scopes: String): String = DBHelper.getOrderedScopes(scopes)
    }

    /**
     * Fields the store lacks get fixed values: no access token, status "0", no refresh or badge,
     * and no first or last name.
     */
    fun getAccount(zuid: String?): Account2? = DBHelper.getInstance(context).getUser(zuid)?.let {
        Account2(it.zuid, it.email, it.displayName, it.isSSOAccount, it.location, it.currScopes, null,
            it.isSignedIn, "0", false, false, null, null, it.accountsBaseURL)
    }

    /**
     * Keys are the zuid plus a suffix in the library preferences, so zuid "42" writes its flag
     * under "42_flag".
     */
    fun setFlag(zuid: String, flag: Int) = PreferenceStore.putInt(context, zuid + "_flag", flag)

    fun updateTokenTime(zuid: String, accessToken: String, time: Long) =
        PreferenceStore.putLong(context, zuid + "_token_time", time)

    /**
     * The action name goes into the key: zuid "42" with SessionAction.close_account's name gives
     * "42_close_account_time".
     */
    fun updateActionTime(zuid: String, action: String, time: Long) =
        PreferenceStore.putLong(context, zuid + "_" + action + "_time", time)
}

/**
 * Removes AccountsManager's accounts from the store.
 */
class UserStore private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context): UserStore = UserStore(context)
    }

    fun delete(account: Account) = DBHelper.getInstance(context).deleteUser(account.zuid)
}

/**
 * The stored data of UserData users for AccountsManager's flows.
 */
class UserDataStore private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context?): UserDataStore = UserDataStore(context!!)
    }

    /**
     * Calls the user info path on the user's accounts server with the token in an Authorization
     * header; the result is null when ServiceClient.getInstance gives no client.
     */
    fun fetchResponse(context: Context, authResult: AuthResult, userData: UserData): ServiceResponse? =
        ServiceClient.getInstance(context)?.request(UrlBuilder.buildUrl(userData.accountsBaseURL, "/oauth/user/info"),
            HashMap(), hashMapOf("Authorization" to "Zoho-oauthtoken " + authResult.token()))

    /**
     * Records the scopes a result was granted for the user and hands the result back.
     */
    fun updateAuthResult(context: Context, userData: UserData, authResult: AuthResult, scopes: String): AuthResult {
        // Scopes are recorded only for a successful result; an error result is passed back
        // untouched.
        if (authResult.errorCode == AuthError.OK) {
            IAMOAuth2SDKImpl.getInstance(context).updateUserScope(userData, scopes)
        }
        return authResult
    }

    fun refreshUserData(userData: UserData?, fromDb: Boolean, forWMS: Boolean): UserData? =
        DBHelper.getInstance(context).getUser(userData?.zuid)
}

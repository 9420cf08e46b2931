/*
 * Owns the library's Room database of users and tokens and converts its rows to and from UserData
 * and InternalIAMToken. A single instance is built on the first getInstance call. Users are added
 * from UserData, changed through updateUser's read-modify-write, and deleted together with their
 * tokens. Tokens are kept per zuid and type, and updateToken keeps a token's recorded scopes.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context
import androidx.room.Room
import com.zoho.accounts.zohoaccounts.database.AppDatabase
import com.zoho.accounts.zohoaccounts.database.TokenTable

/**
 * The library's store of signed-in users and their tokens (access token "AT", refresh token "RT",
 * client secret "CS"), on the Room database AppDatabase.
 */
class DBHelper private constructor(context: Context) {

    /**
     * Main-thread queries are allowed, so every method here runs its query synchronously on the
     * calling thread.
     */
    private val database: AppDatabase = Room.databaseBuilder(context.applicationContext ?: context,
        AppDatabase::class.java, "zohoaccounts.db").allowMainThreadQueries().build()

    companion object {
        private var instance: DBHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): DBHelper {
            // The first context decides the database; later calls return that instance, and a null
            // context on the first call fails at !!.
            return instance ?: DBHelper(context!!).also { instance = it }
        }

        /**
         * Scopes as one comparable string: trimmed, without repeats, sorted and comma-separated, so
         * "b, a,b" and "a,b" give the same string; no scopes give "".
         */
        @JvmStatic
        fun getOrderedScopes(scopes: String?): String {
            // Sorting is case-sensitive string order, so "B" sorts before "a".
            return (scopes ?: "").split(",", " ").map { it.trim() }.filter { it.isNotEmpty() }
                .distinct().sorted().joinToString(",")
        }
    }

    fun addUser(user: UserData) {
        val row = AppUser()
        row.zuid = user.zuid
        row.email = user.email
        row.displayName = user.displayName
        row.oneAuthLoggedIn = if (user.isSSOAccount) 1 else 0
        row.location = user.location
        row.currScopes = user.currScopes
        row.baseUrl = user.accountsBaseURL
        row.signedIn = if (user.isSignedIn) 1 else 0
        // Every added user starts with status 1; fields UserData does not carry, such as
        // enhancedVersion or the names, keep AppUser's defaults.
        row.status = 1
        database.getUserDao().insert(row)
    }

    fun getUser(zuid: String?): UserData? = database.getUserDao().findListById(zuid)?.let { toUserData(it) }

    /**
     * The first logged-in row, or null when findLoggedIn returns an empty list.
     */
    fun getSSOUser(): UserData? = (database.getUserDao().findLoggedIn().firstOrNull() as AppUser?)?.let { toUserData(it) }

    /**
     * The user's tokens are deleted first: they reference the user row.
     */
    fun deleteUser(zuid: String) {
        database.getTokenDao().deleteAllOf(zuid)
        database.getUserDao().deleteByZuid(zuid)
    }

    fun updateIsUserSignedIn(zuid: String, signedIn: Int) = updateUser(zuid) { it.signedIn = signedIn }

    fun updateEnhancedVersion(zuid: String, version: Int) = updateUser(zuid) { it.enhancedVersion = version }

    fun updateScopes(zuid: String, scopes: String?) = updateUser(zuid) { it.currScopes = scopes }

    private fun updateUser(zuid: String, change: (AppUser) -> Unit) {
        // A zuid with no row is skipped without notice, so the update methods above never create a
        // user.
        val row = database.getUserDao().findListById(zuid) ?: return
        change(row)
        database.getUserDao().update(row)
    }

    /**
     * A user holds one token of each type: a new one replaces the old.
     */
    fun addToken(zuid: String, type: String, token: String?, scopes: String?, expiry: Long) {
        val row = TokenTable()
        row.ZUID = zuid
        row.type = type
        row.token = token
        row.scopes = scopes
        row.expiry = expiry
        database.getTokenDao().insert(row)
    }

    fun updateToken(zuid: String, type: String, token: String?, expiry: Long) {
        val old = database.getTokenDao().get(zuid, type)
        // When no token of that type exists, one is added with the user's current scopes; an
        // existing token keeps the scopes it was stored with.
        if (old == null) {
            addToken(zuid, type, token, getUser(zuid)?.currScopes, expiry)
        } else {
            database.getTokenDao().update(zuid, old.scopes, type, token, expiry)
        }
    }

    fun getToken(zuid: String?, type: String): InternalIAMToken? =
        database.getTokenDao().get(zuid, type)?.let { InternalIAMToken(it.token, it.expiry, it.scopes) }

    fun getAllTokens(zuid: String?, type: String): List<InternalIAMToken> =
        database.getTokenDao().getTokens(zuid, type).map { InternalIAMToken(it.token, it.expiry, it.scopes) }

    fun deleteAllToken(zuid: String) = database.getTokenDao().deleteAllOf(zuid)

    /**
     * Flags equal to 1 read as true; 0 and any other value read as false.
     */
    private fun toUserData(row: AppUser) = UserData(row.zuid, row.email, row.displayName, row.oneAuthLoggedIn == 1,
        row.location, row.currScopes, row.baseUrl, row.signedIn == 1)
}

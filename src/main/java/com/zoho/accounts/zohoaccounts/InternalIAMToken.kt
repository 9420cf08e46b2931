/*
 * Wraps one stored token with its expiry and scopes, and answers how long it has left and whether
 * it is due for a fresh fetch.
 */
package com.zoho.accounts.zohoaccounts

/**
 * A stored token and the time it expires at (epoch milliseconds), as kept in the database and the
 * in-memory token cache.
 */
class InternalIAMToken(val token: String?, val expiry: Long, val scopes: String?) {

    /**
     * Read from the clock on every access, and negative once the expiry time has passed.
     */
    val millisRemaining: Long
        get() = expiry - System.currentTimeMillis()

    /**
     * A token counts as expired once less than the fetch margin is left: seven minutes for WMS
     * callers, one minute for everyone else.
     */
    fun hasExpired(forWMS: Boolean): Boolean {
        val margin = if (forWMS) AccountsHandler.OFFSET_FOR_WMS else AccountsHandler.TIMEOUT_TO_FETCH_TOKEN
        return millisRemaining < margin
    }
}

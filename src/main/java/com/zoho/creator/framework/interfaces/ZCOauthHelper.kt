/*
 * Supplies OAuth access tokens, URL transformation and sign-in state to the framework.
 */
package com.zoho.creator.framework.interfaces

import com.zoho.creator.framework.exception.ZCException
import kotlinx.coroutines.runBlocking

interface ZCOauthHelper {
    @Throws(ZCException::class)
    suspend fun getAccessToken(): String?
    fun getAccessTokenSync(): String? {
        return runBlocking {
            return@runBlocking getAccessToken()
        }
    }

    fun checkAndLogout(): Boolean
    fun getTransformedUrl(originalUrl: String?): String?
    fun isUserSignedIn(): Boolean

    companion object
}

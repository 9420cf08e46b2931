/*
 * Supplies the Authorization header value for Glide image requests, computed each time a header is
 * built. With OAuth enabled it prefixes the fetched access token; otherwise it uses the Zoho
 * user's auth token.
 */
package com.zoho.creator.ui.base

import android.util.Log
import com.bumptech.glide.load.model.LazyHeaderFactory
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.runBlocking

object LazyAuthorizationHeaderFactory : LazyHeaderFactory {

    override fun buildHeader(): String? {
        ZOHOCreator.setCustomSocketFactoryIfRequired()
        try {
            return if (ZOHOCreator.oAuthImplementationEnabled) {
                // runBlocking holds the calling thread until the token fetch returns.
                runBlocking {
                    "Zoho-oauthtoken ${ZOHOCreator.zcoAuthHelper?.getAccessToken()}"
                }
            } else if (ZOHOCreator.portalID != 0L && ZOHOCreator.getZohoUser(true) != null) ZOHOCreator.getZohoUser(
                true
            )!!.authToken
            else null
        } catch (exp: ZCException) {
            // After logging, control falls through to the final return, so a ZCException yields no
            // header.
            Log.e("", exp.toString())
        }
        return null
    }
}

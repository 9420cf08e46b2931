package com.zoho.creator.a

import android.os.NetworkOnMainThreadException
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil

/**
 * Bridges ZCOauthHelper to the provider from CreatorOAuthUtil; every call force-unwraps that
 * provider, so it must be set up before any method here runs.
 */
class OAuthHelperImplementation : ZCOauthHelper {
    private var zuid: String? = null

    /**
     * Maps a raw URL to its transformed form for the current zuid only; cleared whenever the
     * signed-in user changes.
     */
    private val transformUrlCache = HashMap<String, String>()

    override fun getAccessTokenSync(): String? {
        return super.getAccessTokenSync()
    }

    override suspend fun getAccessToken(): String? {
        val context = ZCBaseUtil.getApplicationContext()
        // Signed-out users get null rather than an exception, so callers must treat null as "no
        // token".
        if (!CreatorOAuthUtil.getOAuthProvider()!!.isUserSignedIn(context)) {
            return null
        }
        val oAuthProvider = CreatorOAuthUtil.getOAuthProvider()
        when (val result = oAuthProvider!!.getToken(context)) {
            is CreatorOAuthProvider.OAuthErrorCode -> {
                when (result) {
                    CreatorOAuthProvider.OAuthErrorCode.NETWORK_ON_MAIN_THREAD -> {
                        throw NetworkOnMainThreadException()
                    }

                    CreatorOAuthProvider.OAuthErrorCode.NETWORK_ERROR -> {
                        val message = context.resources.getString(com.zoho.bookings.a.R.string.commonerror_nonetwork)
                        throw ZCException(message, 1)
                    }

                    // This branch does not throw, so control falls through to the final return and
                    // the caller receives null.
                    CreatorOAuthProvider.OAuthErrorCode.UNCONFIRMED_USER -> {
                        CreatorOAuthUtil.getOAuthProvider()!!.handleUnConfirmedUser(context)
                    }

                    CreatorOAuthProvider.OAuthErrorCode.INVALID_TOKEN -> {
                        throw ZCException("Invalid token", 10)
                    }

                    else -> {
                        throw ZCException("Invalid token", 10)
                    }
                }
            }

            is String -> {
                return result
            }

        }

        // Reached only after UNCONFIRMED_USER handling or an unmatched result type.
        return null
    }

    override fun isUserSignedIn(): Boolean {
        return CreatorOAuthUtil.getOAuthProvider()!!.isUserSignedIn(ZCBaseUtil.getApplicationContext())
    }

    override fun getTransformedUrl(url: String?): String? {
        // none yet while the start loads the signed-in user
        val zuser = ZOHOCreator.getZohoUser(false)

        // Cached URLs belong to the previous user; drop them when the user changes
        if (zuid != null && (zuser == null || zuid != zuser.zuId)) {
            zuid = null
            transformUrlCache.clear()
        }
        // An empty zuId is treated as no user, so caching stays off and every call goes straight
        // to the provider.
        if (zuser != null && zuid == null) {
            zuid = zuser.zuId
            if (zuid != null && zuid!!.length == 0) {
                zuid = null
            }
        }
        if (zuid != null) {
            val cachedURL = transformUrlCache.get(url)
            if(cachedURL != null) return cachedURL
            val transformURL = CreatorOAuthUtil.getOAuthProvider()!!.transformURL(ZCBaseUtil.getApplicationContext(), url)
            // Empty results are returned but not cached, so the next call for the same URL asks
            // the provider again.
            if(transformURL!!.length  > 0){
                url?.let { transformUrlCache.put(it, transformURL) }
            }
            return transformURL;
        } else {
            return CreatorOAuthUtil.getOAuthProvider()!!.transformURL(ZCBaseUtil.getApplicationContext(), url)
        }
    }

    override fun checkAndLogout(): Boolean {
        return CreatorOAuthUtil.getOAuthProvider()!!.checkAndLogout(ZCBaseUtil.getApplicationContext())
    }

    fun clearCache () {
        transformUrlCache.clear();
    }
}

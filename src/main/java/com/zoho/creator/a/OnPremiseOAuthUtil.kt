/*
 * Wraps two on-premise sign-in steps: fetching the client details is handed to the splash screen
 * activity, and the certificate check to ZOHOCreator. Both suspend and pass on any ZCException
 * from the call they wrap.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator

/** The on-premise server the user typed: its sign-in client and its certificate. */
object OnPremiseOAuthUtil {

    /** The accounts server, client id and secret (or the portal) of the server. */
    @Throws(ZCException::class)
    suspend fun fetchClientDetails(activity: SplashScreenForOnPremise, isFromSecurityConsentPage: Boolean, serverUrl: String): HashMap<String, Any?> {
        return activity.fetchClientDetails(isFromSecurityConsentPage, serverUrl)
    }

    /** Checks the server's certificate; one the user consented to is then accepted. */
    @Throws(ZCException::class)
    suspend fun bypassSslConsent(serverUrl: String) {
        ZOHOCreator.validateSSLForDomain(serverUrl)
    }
}

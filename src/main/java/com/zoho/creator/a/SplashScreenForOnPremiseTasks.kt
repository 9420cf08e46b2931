/*
 * Suspend extensions on the on-premise splash screen that run post-login setup, reset portal and
 * application state before fetching a server's client details, and validate SSL for a portal's
 * server.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator

internal suspend fun SplashScreenForOnPremise.runInitialTasks(
    isUserLoggingIn: Boolean,
) {
    MobileUtil.setIsFromSplash(true)
    MobileUtilNew.checkAndCleanInvalidTicketReLogin(
        application,
        ZOHOCreator.getZohoUser(false),
    )
    viewModel.doWorkAfterLogin(isUserLoggingIn)
}

internal suspend fun SplashScreenForOnPremise.fetchClientDetails(
    isFromSecurityConsentPage: Boolean,
    serverUrl: String,
): HashMap<String, Any?> {
    CustomerPortalUtil.clearCustomerPortalStoredData(this)
    CustomerPortalUtil.resetPortalDetailsInZohoCreator()
    ZOHOCreator.currentApplication = null
    // Returning from the security consent page keeps the file cache.
    if (!isFromSecurityConsentPage) {
        ZCFileUtil.clearCacheBeforeLogin()
    }
    return ZOHOCreator.getOnPremiseClientDetails(serverUrl)
}

internal suspend fun SplashScreenForOnPremise.validatePortalSsl(mobilePortalUrl: String) {
    // SSL is checked against the server URL derived from the portal URL, not the portal URL
    // itself.
    val serverUrl = SplashScreenForOnPremise.getServerUrlForSSLVerification(mobilePortalUrl)
    ZOHOCreator.validateSSLForDomain(serverUrl)
}

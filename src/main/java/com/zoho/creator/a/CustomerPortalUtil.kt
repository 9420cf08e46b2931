/*
 * Moves portal details between the server, the static fields of ZOHOCreator and the CUSTOMERPORTAL
 * preferences. A fetched ZCPortal goes through applyZCPortalToStaticVariables for the running app
 * and through storeZCPortalDetailsInPref for later starts. These are separate steps, so a fetch
 * alone is not persisted. clearCustomerPortalStoredData and resetPortalDetailsInZohoCreator undo
 * the stored side and the static side respectively.
 */
package com.zoho.creator.a

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.utils.ZOHOCreator

/**
 * The customer portal the app signs in to: its details from the server, kept in the CUSTOMERPORTAL
 * preferences (read back by ZCAppConfiguration at the next start) and set on ZOHOCreator.
 */
object CustomerPortalUtil {

    private const val PREFERENCES = "CUSTOMERPORTAL"

    /** The portal of the server URL the user typed. */
    @Throws(ZCException::class)
    suspend fun fetchZcPortal(isFromSecurityConsentPage: Boolean, serverUrl: String): ZCPortal? {
        return ZOHOCreator.getPortalDetailsNew(serverUrl)
    }

    /** Fetches the current portal's details again when asked to, or when none are known. */
    @Throws(ZCException::class)
    suspend fun fetchPortalDetailsFromNetworkIfRequired(context: Context, forceRefresh: Boolean) {
        val portal = ZOHOCreator.zcPortal
        // Refetches when forced, when no portal is known, or when its statusInt is anything but 1.
        if (forceRefresh || portal == null || portal.statusInt != 1) {
            // Prefers the portal's mobile URL, then ZOHOCreator.portalUrl; with neither, it
            // returns without fetching.
            val url = portal?.mobilePortalURL ?: ZOHOCreator.portalUrl ?: return
            val fetched = ZOHOCreator.getPortalDetailsNew(url)
            // Only the statics are updated here; the preferences keep the older values until
            // storeZCPortalDetailsInPref runs.
            applyZCPortalToStaticVariables(fetched)
        }
    }

    fun applyZCPortalToStaticVariables(zcPortal: ZCPortal) {
        ZOHOCreator.zcPortal = zcPortal
        ZOHOCreator.portalID = zcPortal.portalID
        // Nulls become empty strings, so none of these statics is set to null here.
        ZOHOCreator.portalUrl = zcPortal.mobilePortalURL ?: ""
        ZOHOCreator.portalSharedBy = zcPortal.sharedBy ?: ""
        ZOHOCreator.portalAppLinkName = zcPortal.appLinkName ?: ""
        ZOHOCreator.portalAppDisplayName = zcPortal.appDisplayName ?: ""
        ZOHOCreator.setPortalSubDomian(zcPortal.subDomain ?: "")
        ZOHOCreator.setPortalApplicationId(zcPortal.applicationID ?: "")
        ZOHOCreator.setPortalselfSignUp(zcPortal.isSelfSignUp)
    }

    /** Stores the portal under the keys ZCAppConfiguration reads at start. */
    fun storeZCPortalDetailsInPref(context: Context, zcPortal: ZCPortal) {
        // apply writes the file in the background, and the new values are readable from the
        // preferences at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("PORTALSHAREDBY", zcPortal.sharedBy ?: "")
            .putString("PORTALAPPLINKNAME", zcPortal.appLinkName ?: "")
            .putString("PORTALAPPDISPLAYNAME", zcPortal.appDisplayName ?: "")
            .putLong("PORTALID", zcPortal.portalID)
            .putBoolean("PORTALSELFSIGNUP", zcPortal.isSelfSignUp)
            .putString("PORTALURL", zcPortal.mobilePortalURL ?: "")
            .putString("PORTALSUBDOMAIN", zcPortal.subDomain ?: "")
            .putString("PORTALAPPLICATIONID", zcPortal.applicationID ?: "")
            .putString("CREATOR_SERVER_DOMAIN", zcPortal.creatorServerDomain)
            .apply()
    }

    /** The portal's application becomes the current application. */
    fun setCurrentApplicationFromPortalInfo(zcPortal: ZCPortal) {
        val sharedBy = zcPortal.sharedBy
        val linkName = zcPortal.appLinkName
        // Both the owner and the link name are needed; the display name falls back to the link
        // name.
        if (!sharedBy.isNullOrEmpty() && !linkName.isNullOrEmpty()) {
            ZOHOCreator.setCurrentApplication(sharedBy, zcPortal.appDisplayName ?: linkName, linkName)
        }
    }

    fun clearCustomerPortalStoredData(context: Context) {
        val mobileAppId = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("MOBILEAPPID", "")
        // Everything is cleared except MOBILEAPPID, which is read first and written back; when it
        // was absent, it comes back as an empty string.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().putString("MOBILEAPPID", mobileAppId).apply()
    }

    fun resetPortalDetailsInZohoCreator() {
        // The subdomain, application id and self sign-up flag are not reset here.
        ZOHOCreator.zcPortal = null
        ZOHOCreator.portalID = 0
        ZOHOCreator.portalUrl = ""
        ZOHOCreator.portalSharedBy = ""
        ZOHOCreator.portalAppLinkName = ""
        ZOHOCreator.portalAppDisplayName = ""
    }
}

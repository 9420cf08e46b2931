/*
 * Runs the post-login setup for an app opened from a server URL. A nonzero portal ID turns on the
 * portal path, which fetches and stores portal details, then loads the section list into
 * ZOHOCreator.currentSectionList. The public fields carry outcomes back to the caller: the fetched
 * user, a per-app error message, and a network-failure flag.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.util.Log
import com.zoho.creator.a.AppInviteUtil
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.CustomerPortalUtil
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.MobileUtilNew
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

class SplashForAppWithServerUrlViewModel(application: Application) : BaseViewModel(application){

    var zohoUser : ZOHOUser? = null
    var errorMessageForIndividualApp: String? = null
    var isNetworkErrorOccurredInSectionListFetch = false

    init {
        val emptySectionLinks = ArrayList<Any>()
    }

    suspend fun doWorkAfterLogin(forceRefresh: Boolean) {
        val isPortalService = ZOHOCreator.portalID != 0L
        MobileUtil.checkAndNotifyMultiWindowModePref(getApplication(), false)
        if(isPortalService){
            CustomerPortalUtil.fetchPortalDetailsFromNetworkIfRequired(getApplication(), forceRefresh)
            // zcPortal is asserted non-null right after the fetch.
            CustomerPortalUtil.storeZCPortalDetailsInPref(getApplication(), ZOHOCreator.zcPortal!!)
        }
        try {
            // A failed user fetch is only logged, so zohoUser keeps its earlier value, which
            // starts as null.
            zohoUser = MobileUtilNew.getZohoUserObjectFromNetworkIfRequired(getApplication(), ZOHOCreator.oAuthImplementationEnabled)
        } catch (e : Exception) {
            Log.e("Splash - URL - Model",e.message ?: "")
        }

        MobileUtil.doInitialWorkAfterLogin(getApplication())
        // Non-portal sessions stop here, with no section list and no referral step.
        if(!isPortalService){
            return
        }

        val currentApplication = ZOHOCreator.currentApplication!!
        var portalLinkSectionLinks = try {
            val isInternetAvailable = ZCBaseUtil.isNetworkAvailable(getApplication())
            ApplicationDashboardUtil.getSectionListForUser(getApplication(), currentApplication,isInternetAvailable)
        } catch (e : ZCException) {
            // Type 1 counts as a network error only when the refresh is not forced; for example,
            // type 1 with forceRefresh true is rethrown. Type 2 always counts as a network error,
            // type 5 stores its message, and every other type is rethrown.
            if(e.type == 1 && !forceRefresh){
                isNetworkErrorOccurredInSectionListFetch = true
                null
            } else if(e.type == 2){
                isNetworkErrorOccurredInSectionListFetch = true
                null
            } else if(e.type == 5){
                val exceptionMessage: String = if (e.message != null) {
                    e.message!!
                } else {
                    ""
                }
                errorMessageForIndividualApp = exceptionMessage
                null
            }  else {
                throw e
            }
        }
        // A null result becomes an empty list, so the current section list is always replaced once
        // no exception escapes.
        if(portalLinkSectionLinks == null){
            portalLinkSectionLinks = ArrayList()
        }
        ZOHOCreator.currentSectionList = portalLinkSectionLinks

        // The referral code is applied only after the section list is stored, and it is skipped
        // when an exception is rethrown.
        AppInviteUtil.applyReferralCodeIfExists(getApplication())

    }
}

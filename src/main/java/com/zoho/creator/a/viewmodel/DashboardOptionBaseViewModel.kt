/*
 * Loads the user's application list for dashboard option screens, with the public overload
 * optionally narrowing it to production apps.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

abstract class DashboardOptionBaseViewModel(application: Application) :
    BaseViewModel(application) {

    protected suspend fun fetchAppList(onlyProductionApps: Boolean): MutableList<ZCApplication>? {
        val loadedApps = fetchAppList()
        if (loadedApps != null && onlyProductionApps) {
            // The filter's return value is ignored, so the caller gets loadedApps as this call
            // leaves it.
            ZCBaseUtilKt.filterOnlyProductionApplicationList(loadedApps)
        }
        return loadedApps
    }

    private suspend fun fetchAppList(): MutableList<ZCApplication>? {
        try {
            // Individual mobile and customer portal builds use only the current application.
            val appList = if (ZCBaseUtil.isIndividualMobileCreatorApp(getApplication()) || ZCBaseUtil.isCustomerPortalApp(getApplication())) {
                mutableListOf(ZOHOCreator.currentApplication!!)
            } else {
                ZOHOCreator.getApplicationList(true) as MutableList<ZCApplication>
            }
            // Skipped when recordDBHelper is null.
            ZOHOCreator.recordDBHelper?.setApplicationSpecificPropertiesFromZCAppTable(appList)
            return appList
        } catch (e: ZCException) {
            e.printStackTrace()
        }
        // A ZCException is printed and becomes a null result; other exceptions propagate.
        return null
    }
}

/*
 * Records the current component for the open-URL flow. When a holder with valid app details
 * exists, it fetches that app's sections into zcSections and passes them to
 * checkAndAddComponentsIfRequired for the linked component. Every path returns true.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.framework.model.ZCSection

/**
 * Loads sections from a URL opened in a Form context
 */
internal suspend fun FormViewModel.loadOpenUrlSections(): Boolean {
    storeCurrentComponentForOpenUrl()

    if (openUrlValueHolder == null) {
        return true
    }

    if (!openUrlValueHolder!!.isAppDetailsValid()) {
        return true
    }

    val selectedApp = openUrlValueHolder!!.getOpenUrlInfo()!!.zcApp
    // Network availability is passed on as the isBG flag for the section fetch.
    val isBG = ZCBaseUtil.isNetworkAvailable(applicationInstance)
    zcSections = ZOHOCreator.getSectionList(selectedApp, isBG)
    ZCBaseUtilKt.checkAndAddComponentsIfRequired(selectedApp, zcSections as MutableList<ZCSection>, openUrlValueHolder!!.getOpenUrlInfo()!!.componentLinkName)
    return true
}

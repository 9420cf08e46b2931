/*
 * Runs after a map report's data loads, from cache or from the network. It refreshes the fragment,
 * opens any pending URLs, starts a background refresh after a cache load and then announces the
 * loaded state.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseUtil

class MapReportLoadedAction(private val mapReportFragment: MapReportFragment, private val isFromCache : Boolean) : () -> Unit {
    override fun invoke() {
        mapReportFragment.performOnReportUpdate()
        // Opens the component's pending open-URL entries, if there are any, in a new window.
        if (mapReportFragment.viewModel.zcComponent != null && mapReportFragment.viewModel.zcComponent!!.openUrlList.isNotEmpty())
        {
            ZCBaseUtil.openUrl("", mapReportFragment.mActivity, mapReportFragment, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 25, mapReportFragment.viewModel.zcComponent!!.openUrlList)
        }
        if (isFromCache) {
            mapReportFragment.initiateBackgroundRefresh()
        }
        // The last flag is true only for a network load when no initial fetch has completed yet.
        // It must be read before the next line changes isInitialFetchCompleted.
        mapReportFragment.dispatchReportLoadedState(mapReportFragment.mActivity, mapReportFragment.viewModel.reportFromLiveData,null,!isFromCache && !mapReportFragment.viewModel.isInitialFetchCompleted )
        // A cache load sets this back to false, so the network load that follows still counts as
        // the initial one.
        mapReportFragment.viewModel.isInitialFetchCompleted = (!isFromCache)
    }
}

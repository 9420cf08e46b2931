/*
 * Applies a finished report load to the list report fragment and is called as a no-argument
 * function. After the default screen handling, it ends a pull to refresh or starts a background
 * refresh and opens any pending URLs of the component. It then updates the report, dispatches the
 * loaded state and prompts about downloaded views once.
 */
package com.zoho.creator.ui.report.listreport

import android.view.View
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListReportResourceUpdater(private var fragment: ListReportFragment, var rootView: View, var resource: Resource<ReportBaseViewModel.ReportObjectHolder<ZCReport>>, var isFromCache: Boolean) : Function0<Unit> {
    override fun invoke() {
        ZCBaseUtilKt.doDefaultScreenHandlingForResource(fragment.mActivity, rootView, resource)

        // 1002: pull to refresh, 1003: background refresh
        if (resource.asyncProperties.actionID == 1002) {
            // Stopping the spinner and re-enabling the list puts the screen back in its normal
            // state once the pulled refresh has a result.
            fragment.swiperefreshview.isRefreshing = false
            fragment.recyclerView.isEnabled = true
        } else if (resource.asyncProperties.actionID == 1003) {
            fragment.initiateBackgroundRefresh()
        }

        if (fragment.viewModel.zcComponent != null && !fragment.viewModel.zcComponent!!.openUrlList.isEmpty()) {
            ZCBaseUtil.openUrl("", fragment.mActivity, fragment, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 25, fragment.viewModel.zcComponent!!.openUrlList)
        }
        val holder = resource.data
        val report = holder?.report
        fragment.performReportUpdate()
        // The last flag is true only for the first result not read from cache, because the next
        // line marks the initial fetch done, and a later cached result resets it.
        fragment.dispatchReportLoadedState(fragment.mActivity, report, null, (!isFromCache&&!fragment.viewModel.isInitialFetchCompleted))
        fragment.viewModel.isInitialFetchCompleted = !isFromCache
        val oldValuesList = holder?.oldTableNamesList
        if (holder != null && oldValuesList != null) {
            ZCReportUIUtil.checkAndPromptUserActionsForDownloadedViews(oldValuesList, fragment.mActivity, fragment, report!!, fragment.actionHandler!!)
            // Clearing the list stops a later run over the same holder from prompting a second
            // time.
            holder.oldTableNamesList = null
        }

    }
}

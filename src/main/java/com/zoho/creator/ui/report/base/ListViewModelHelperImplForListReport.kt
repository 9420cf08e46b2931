/*
 * Connects a ListViewModelHelper to a list report held in a ReportBaseViewModel. Every record
 * operation reads the current ZCReport from the view model's live data and passes the call to it.
 * attachToViewModelReport must run first, because every other member reads the lateinit
 * baseViewModel. The report in live data, and zcComponent for the loading calls, must be non-null,
 * or the !! operators throw.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListViewModelHelperImplForListReport :ListViewModelHelper {
    private lateinit var baseViewModel :ReportBaseViewModel<ZCReport>
    override fun attachToViewModelReport(baseViewModel: ReportBaseViewModel<*>) {
        this.baseViewModel = baseViewModel as ReportBaseViewModel<ZCReport>
    }

    override fun getReportViewModel(): ReportBaseViewModel<*> {
        return baseViewModel
    }

    override fun clearRecords() {
        baseViewModel.getReportFromLiveData()!!.clearRecords()
    }

    override fun getRecords(): List<ZCRecord> {
        return baseViewModel.getReportFromLiveData()!!.getRecords()
    }

    override fun isAllRecordsLoaded(): Boolean {
        // True once the report says its last page of records has been reached.
        return baseViewModel.requireReportFromLiveData().isLastReached()
    }

    /**
     * Counts only the records already loaded into the report, not a server-side total.
     */
    override val totalRecordsCount: Int
        get() = baseViewModel.requireReportFromLiveData().getRecords().size

    override suspend fun loadMoreRecords(forceLoad: Boolean, showLoader: Boolean): List<ZCRecord> {
        return baseViewModel.getReportFromLiveData()!!.loadMore(forceLoad, showLoader, baseViewModel.zcComponent!!)
    }

    override suspend fun reloadRecords(forceLoad: Boolean, showLoader: Boolean, pageSize: Int) {
        baseViewModel.getReportFromLiveData()!!.reloadRecords(forceLoad, showLoader, baseViewModel.zcComponent!!,pageSize)
    }

    override suspend fun getReloadRecords(forceLoad: Boolean, showLoader: Boolean): List<ZCRecord> {
        return baseViewModel.getReportFromLiveData()!!.getReloadRecords(forceLoad, showLoader, baseViewModel.zcComponent!!)
    }

    override fun updateLoadMoreRecords(list: List<ZCRecord>) {
        list?.let {
            // List equality compares element by element, so a list equal to the report's current
            // records is not appended a second time.
            if(list != baseViewModel.getReportFromLiveData()!!.getRecords())
                baseViewModel.getReportFromLiveData()!!.addRecords(list)
        }
    }

}

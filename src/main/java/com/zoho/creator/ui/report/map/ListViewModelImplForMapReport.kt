/*
 * Adapts the list-view helper contract to a map report by forwarding each call to the
 * ReportBaseViewModel passed to attachToViewModelReport. It reads and loads records through the
 * report held in that view model's live data. attachToViewModelReport must run first, because
 * until then baseViewModel is uninitialized and any other call throws. The suspending load methods
 * also pass the view model's zcComponent, which must be non-null at that point.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListViewModelImplForMapReport : ListViewModelHelper {
    /**
     * Set only by attachToViewModelReport; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseViewModel: ReportBaseViewModel<ZCReport>
    
    override fun getReportViewModel(): ReportBaseViewModel<*> = baseViewModel
        
    override fun attachToViewModelReport(baseViewModel: ReportBaseViewModel<*>) {
        this.baseViewModel = baseViewModel as ReportBaseViewModel<ZCReport>
    }
    
    override fun clearRecords() {
        // Unlike the other methods, this uses !!, so it throws NullPointerException if the live
        // data holds no report yet.
        baseViewModel.reportFromLiveData!!.clearRecords()
    }
    
    override fun getRecords(): List<ZCRecord> = ZCViewUtil.getRecords(baseViewModel.requireReportFromLiveData())
        
    override fun isAllRecordsLoaded(): Boolean = baseViewModel.requireReportFromLiveData().isLastReached
    
    override val totalRecordsCount: Int get() = baseViewModel.requireReportFromLiveData().records.size
    
    override suspend fun loadMoreRecords(isRefresh: Boolean, showProgress: Boolean): List<ZCRecord> {
        return baseViewModel.requireReportFromLiveData().loadMore(isRefresh, showProgress, baseViewModel.zcComponent!!)
    }
    
    override suspend fun reloadRecords(isRefresh: Boolean, showProgress: Boolean, recordCount: Int) {
        baseViewModel.requireReportFromLiveData().reloadRecords(isRefresh, showProgress, baseViewModel.zcComponent!!, recordCount)
    }
    
    override suspend fun getReloadRecords(isRefresh: Boolean, showProgress: Boolean): List<ZCRecord> {
        return baseViewModel.requireReportFromLiveData().getReloadRecords(isRefresh, showProgress, baseViewModel.zcComponent!!)
    }
    
    override fun updateLoadMoreRecords(recordList: List<ZCRecord>) {
        // Appends only when the list differs, by equals, from the report's current records.
        // Handing the report's own list back therefore does not add its records a second time.
        if(recordList != null && recordList != baseViewModel.requireReportFromLiveData().records) {
            baseViewModel.requireReportFromLiveData().addRecords(recordList)
        }
    }
}

/*
 * Supplies the list records for a report view model in offline-entries mode by reading the report
 * held in the view model's LiveData. Paging is not supported, so both load-more methods throw.
 * attachToViewModelReport must run first, because every other member reads the lateinit
 * baseViewModel it sets. Both reload paths post a new success Resource that wraps
 * ZOHOCreator.currentView and carries over the previous resource's asyncProperties.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListViewModelHelperImplForOfflineEntries : ListViewModelHelper {

    /**
     * Set only by attachToViewModelReport; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseViewModel: ReportBaseViewModel<ZCReport>

    override fun attachToViewModelReport(baseViewModel: ReportBaseViewModel<*>) {
        // The type argument is erased at runtime, so this cast only checks that the object is a
        // ReportBaseViewModel.
        this.baseViewModel = baseViewModel as ReportBaseViewModel<ZCReport>
    }

    override fun getReportViewModel(): ReportBaseViewModel<*> {
        return baseViewModel
    }

    override fun clearRecords() {
        (baseViewModel.reportFromLiveData as ZCReport).clearRecords()
    }

    override fun getRecords(): List<ZCRecord> {
        return baseViewModel.reportFromLiveData!!.records
    }

    override suspend fun loadMoreRecords(refreshAndClear: Boolean, showError: Boolean): List<ZCRecord> {
        throw UnsupportedOperationException("Load more is not supported")
    }

    override fun isAllRecordsLoaded(): Boolean {
        return baseViewModel.requireReportFromLiveData().isLastReached
    }

    override val totalRecordsCount: Int get() {
        // Counts only the records already held in the current report, so it matches the size of
        // the list getRecords returns.
        return baseViewModel.requireReportFromLiveData().records.size
    }

    override fun updateLoadMoreRecords(loadMoreRecords: List<ZCRecord>) {
        throw UnsupportedOperationException("Load more is not supported")
    }

    override suspend fun reloadRecords(refreshAndClear: Boolean, showError: Boolean, startIndex: Int) {
        ZOHOCreator
                .getFormOfflinedRecords(ZOHOCreator.currentForm!!, false)
        // Throws NullPointerException if the LiveData has never held a value.
        var oldResource = baseViewModel.reportLiveData.value!!
        var currentViewObject = ZOHOCreator.currentView!!
        baseViewModel.reportLiveData.postValue(Resource.success(ReportBaseViewModel.ReportObjectHolder(currentViewObject, false, false), asyncProperties = oldResource.asyncProperties))
    }

    override suspend fun getReloadRecords(refreshAndClear: Boolean, showError: Boolean): List<ZCRecord> {
        var oldResource = baseViewModel.reportLiveData.value!!
        var currentViewObject = ZOHOCreator.currentView!!
        baseViewModel.reportLiveData.postValue(Resource.success(ReportBaseViewModel.ReportObjectHolder(currentViewObject, false, false), asyncProperties = oldResource.asyncProperties))
        // postValue applies its value later on the main thread, so this still reads the report
        // from before that post. It returns an empty list when that report is null.
        return (baseViewModel.reportFromLiveData as ZCReport?)?.records ?: emptyList()
    }
}

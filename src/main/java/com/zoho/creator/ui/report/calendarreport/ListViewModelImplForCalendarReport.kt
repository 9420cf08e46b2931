/*
 * Connects a calendar report's base view model to the list helper interface, so list-style screens
 * read, page and reload calendar records through it. attachToViewModelReport must run before any
 * other call, because the view model field is lateinit. Record reads go through
 * CalendarReportUtils. Loading and reloading are forwarded to the report held in the view model's
 * live data, together with the view model's zcComponent.
 */
package com.zoho.creator.ui.report.calendarreport

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListViewModelImplForCalendarReport : ListViewModelHelper {
    private lateinit var baseViewModel: ReportBaseViewModel<ZCReport>

    override fun attachToViewModelReport(baseViewModel: ReportBaseViewModel<*>) {
        // The cast checks only the ReportBaseViewModel type, since the generic argument is erased
        // at runtime.
        this.baseViewModel = baseViewModel as ReportBaseViewModel<ZCReport>
    }

    override fun getReportViewModel(): ReportBaseViewModel<*> {
        return baseViewModel
    }

    override fun clearRecords() {
        // When no report is in the live data yet, nothing is cleared.
        val reportFromLiveData = baseViewModel.getReportFromLiveData()
        reportFromLiveData?.clearRecords()
    }

    /**
     * The list is rebuilt from the report on every call. Unlike the other methods, this one goes
     * through requireReportFromLiveData instead of skipping a missing report.
     */
    override fun getRecords(): List<ZCRecord> = CalendarReportUtils.getCalendarReportRecords(baseViewModel.requireReportFromLiveData())

    /**
     * The calendar's record set is always reported as complete.
     */
    override fun isAllRecordsLoaded(): Boolean = true

    override val totalRecordsCount: Int get() {
        // The count is recomputed through getRecords on every read and is not cached.
        return getRecords().size
    }

    override suspend fun loadMoreRecords(fromLastIndex: Boolean, clearExistingRecords: Boolean): List<ZCRecord> {
        // With no report yet, this returns an empty list.
        val viewModel = baseViewModel.getReportFromLiveData() ?: return emptyList()
        // The `!!` throws if the view model has no zcComponent.
        return viewModel.loadMore(
            fromLastIndex,
            clearExistingRecords,
            baseViewModel.zcComponent!!
        )
    }


    override suspend fun reloadRecords(forRefresh: Boolean, clearExistingRecords: Boolean, scrollPos: Int) {
        // Returns silently when no report is present.
        val viewModel = baseViewModel.getReportFromLiveData() ?: return
        viewModel.reloadRecords(
            forRefresh,
            clearExistingRecords,
            baseViewModel.zcComponent!!,
            scrollPos
        )
    }

    /**
     * Always returns an empty list. The reloaded records are applied to the report itself, not handed back.
     */
    override suspend fun getReloadRecords(forRefresh: Boolean, clearExistingRecords: Boolean): List<ZCRecord> {
        baseViewModel.getReportFromLiveData()?.reloadRecords(
            forRefresh,
            clearExistingRecords,
            baseViewModel.zcComponent!!
        )
        return emptyList()
    }

    override fun updateLoadMoreRecords(loadedRecords: List<ZCRecord>) {
        // This uses list equality. When the loaded list equals the report's current records, for
        // example because the same list came back, nothing is appended, so the records are not
        // duplicated.
        if (loadedRecords != null && loadedRecords != baseViewModel.getReportFromLiveData()?.getRecords()) {
            baseViewModel.getReportFromLiveData()?.addRecords(loadedRecords)
        }
    }
}

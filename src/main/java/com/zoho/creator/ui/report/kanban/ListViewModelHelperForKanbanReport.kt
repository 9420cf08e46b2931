/*
 * Feeds one kanban column's records to the list view model helper, so a detail list can page
 * through that column. Records are copied from the column into a local cache only when a flag
 * marks them stale. Loads and reloads set that flag instead of returning records, so callers read
 * new results through getRecords. attachToViewModelReport must run before any other member,
 * because every report access goes through the attached view model.
 */
package com.zoho.creator.ui.report.kanban

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ListViewModelHelperForKanbanReport : ListViewModelHelper {

    private lateinit var baseViewModel: ReportBaseViewModel<ZCReport>
    /**
     * Cached copy of the current column's records. It is refilled only when a load or reload marks
     * it stale, and it stays unchanged otherwise.
     */
    private val zcRecords = ArrayList<ZCRecord>(1)
    private var isNeedToUpdateRecords = true

    private val zcReport
        get() = baseViewModel.requireReportFromLiveData()

    override fun attachToViewModelReport(baseViewModel: ReportBaseViewModel<*>) {
        this.baseViewModel = baseViewModel as ReportBaseViewModel<ZCReport>
    }

    override fun getReportViewModel(): ReportBaseViewModel<*> {
        return baseViewModel
    }

    override fun getRecords(): List<ZCRecord> {
        if (isNeedToUpdateRecords) {
            zcRecords.clear()
            zcReport.currentKanbanColumn?.records?.let {
                zcRecords.addAll(it)
            }
            isNeedToUpdateRecords = false
        }
        return zcRecords
    }

    override fun isAllRecordsLoaded(): Boolean {
        // With no current column, everything counts as loaded, so paging stops.
        return zcReport.currentKanbanColumn?.isLastReached ?: true
    }

    /**
     * Uses the column total when record counting is enabled and the total is non-negative.
     * Otherwise, once the last page is reached, it returns the fetched count, so 30 fetched with
     * the last page reached gives 30. -1 means the total is unknown.
     */
    override val totalRecordsCount: Int get() {
        val kanbanColumn = zcReport.currentKanbanColumn ?: return -1

        if (zcReport.isKanbanColumnRecordCountEnabled && kanbanColumn.kanbanColumnTotalRecordsCount >= 0) {
            return kanbanColumn.kanbanColumnTotalRecordsCount
        }

        if (kanbanColumn.isLastReached) {
            return kanbanColumn.fetchedColumnRecordsCount
        }
        return -1
    }

    override suspend fun loadMoreRecords(isRequestCache: Boolean, isRequestFetch: Boolean): List<ZCRecord> {
        val kanbanColumn = zcReport.currentKanbanColumn ?: return emptyList()
        zcReport.loadMoreKanbanColumnRecords(baseViewModel.zcComponent!!, kanbanColumn, isRequestCache, isRequestFetch)
        isNeedToUpdateRecords = true
        // Returns no records because new records are read back through getRecords, not handed over here.
        return emptyList()
    }

    override suspend fun getReloadRecords(isRequestCache: Boolean, isRequestFetch: Boolean): List<ZCRecord> {
        reloadRecords(isRequestCache, isRequestFetch, -1)
        return emptyList()
    }

    override fun clearRecords() {

    }

    override fun updateLoadMoreRecords(records: List<ZCRecord>) {

    }

    override suspend fun reloadRecords(isRequestCache: Boolean, isRequestFetch: Boolean, recordsFetchCount: Int) {
        zcReport.reloadRecords(isRequestCache, isRequestFetch, baseViewModel.zcComponent!!, recordsFetchCount)
        // The reload rebuilds the report's columns, so the current column is looked up again by
        // its key to point at the refreshed object.
        zcReport.currentKanbanColumn?.apply {
            zcReport.currentKanbanColumn = zcReport.getKanbanColumnWithKey(kanbanColumnKey)
        }
        isNeedToUpdateRecords = true
    }
}

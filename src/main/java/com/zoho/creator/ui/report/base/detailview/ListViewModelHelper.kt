/*
 * Declares paged access to a record list backed by a report view model: loaded records and total
 * count, suspend calls that fetch more or reloaded pages, and a link to a ReportBaseViewModel.
 */
package com.zoho.creator.ui.report.base.detailview

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

interface ListViewModelHelper {
    val totalRecordsCount: Int
    fun getRecords(): List<ZCRecord>
    fun isAllRecordsLoaded(): Boolean
    /**
     * Returns the fetched page; updateLoadMoreRecords is a separate call that takes such a list.
     */
    suspend fun loadMoreRecords(isNetworkAvailable: Boolean, isFirstPage: Boolean): List<ZCRecord>
    fun updateLoadMoreRecords(loadMoreRecords: List<ZCRecord>)

    suspend fun getReloadRecords(isNetworkAvailable: Boolean, isFirstPage: Boolean): List<ZCRecord>
    fun attachToViewModelReport(reportViewModel: ReportBaseViewModel<*>)
    fun getReportViewModel(): ReportBaseViewModel<*>
    fun clearRecords()

    suspend fun reloadRecords(isNetworkAvailable: Boolean, isFirstPage: Boolean, maxPageSize: Int)
}

/*
 * Backs a list report screen: after the base view model fetches a report, this class sets its
 * offline state, then reloads, pages and runs actions on its records in viewModelScope coroutines.
 * Record loads post a loading event and then one success or failure to recordsUpdated; action runs
 * do the same on actionResultLiveData. Every record method reads the report from reportLiveData
 * with non-null assertions, so a report must be loaded and zcComponent set before any of them is
 * called. Only ZCException is turned into a failure event.
 */
package com.zoho.creator.ui.report.listreport.viewmodels

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ListReportZCActionUIHolder
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.launch

open class ListReportViewModel(application: Application) : ReportBaseViewModel<ZCReport>(application) {
    /**
     * Observers get a loading event, then one success or failure tagged with the same
     * asyncProperties, so they can match results to requests.
     */
    val actionResultLiveData = MutableLiveData<ViewModelEvent<Resource<ListReportZCActionUIHolder>>>()

    /**
     * Offline form names are copied only when the report came from offline storage and the
     * component has an offline form link name; both viewing flags are set on every fetch.
     */
    override suspend fun actionsToBeDoneInAsyncAfterReportFetch(reportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCReport>) {
        val report = reportObjectHolder.report
        if (zcComponent?.offlineFormLinkName != null && reportObjectHolder.isFetchedFromOffline) {
            report.offlineFormLinkName = zcComponent!!.offlineFormLinkName
            report.baseFormLinkName = zcComponent?.offlineFormLinkName!!
            report.addExtraRecordActionsForOffline()
        }
        report.userViewingOfflineView = isUserViewingOfflineView()
        report.showingOfflineView = reportObjectHolder.isFetchedFromOffline
    }

    /**
     * Each step uses ?., so this does nothing when no report has been loaded yet.
     */
    fun clearRecords() {
        reportLiveData.value?.data?.report?.clearRecords()
    }

    fun fetchRecords(isNetworkAvailable: Boolean, asyncProperties: AsyncProperties) {
        // The report is read before launching, so a missing report throws on the caller's thread
        // rather than inside the coroutine.
        val report: ZCReport = reportLiveData.value?.data!!.report!!
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val list = executeAsync(getApplication(), asyncProperties, null) {
                    report.getReloadRecords(isNetworkAvailable, false, zcComponent!!)
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(list, asyncProperties)))
            } catch (e: ZCException) {
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    /**
     * Follows the same event flow as fetchRecords, but asks the report for its next page through
     * loadMore instead of reloading from the start.
     */
    fun loadMoreRecords(isNetworkAvailable: Boolean, asyncProperties: AsyncProperties) {
        val report: ZCReport = reportLiveData.value?.data!!.report!!
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val list = executeAsync(getApplication(), asyncProperties, null) {
                    report.loadMore(isNetworkAvailable, false, zcComponent!!)
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(list, asyncProperties)))
            } catch (e: ZCException) {
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    /**
     * Clearing first makes the reload start from an empty record list instead of merging with the
     * records shown before the action.
     */
    open fun onReportActionsExecuted(asyncProperties: AsyncProperties) {
        clearRecords()
        fetchRecords(ZCBaseUtil.isNetworkAvailable(getApplication()), asyncProperties)
    }

    override fun executeActionInBackground(
        action: ZCAction,
        records: List<ZCRecord>,
        asyncProperties: AsyncProperties,
        isNetworkAvailable: Boolean
    ) {
        val report: ZCReport = reportLiveData.value?.data!!.report!!
        viewModelScope.launch {
            actionResultLiveData.postValue(ViewModelEvent(Resource.loading(asyncProperties)))

            try {
                // The action and the reload run in one async block, so a single loading event
                // covers both, and a ZCException from either one posts a failure.
                val actionUIHolder = executeAsync<ListReportZCActionUIHolder>(getApplication(), asyncProperties, null) {
                    val actionUIHolder = getZCActionResult(action, records, isNetworkAvailable) as ListReportZCActionUIHolder
                    // Bulk edit keeps the current records, so no reload is needed
                    if (action.type != ZCActionType.BULK_EDIT) {
                        // Records are cleared once the action has run, so a failed action keeps them.
                        clearRecords()
                        // The refreshed list is stored on the holder, so the observer gets the
                        // action result and the new records in one success event.
                        actionUIHolder.refreshedRecords = report.getReloadRecords(isNetworkAvailable, false, zcComponent!!)
                    }
                    actionUIHolder
                }
                actionResultLiveData.postValue(ViewModelEvent(Resource.success(actionUIHolder, asyncProperties)))
            } catch (e: ZCException) {
                actionResultLiveData.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    /**
     * Records arrive here as strings, unlike the ZCRecord list that executeActionInBackground
     * takes.
     */
    override fun provideZCActionUIHolder(
        action: ZCAction,
        records: List<String>,
        result: ZCActionResult?
    ): ZCActionUIHolder {
        return ListReportZCActionUIHolder(action, records, result)
    }

    /**
     * Returns true if any one of the search, filter, group or sort counts is non-zero; for
     * example, a single sorted column with no search or filter gives true.
     */
    fun isCriteriaAppliedForReport(report: ZCReport): Boolean {
        return ZCViewUtil.getSearchCount(report) != 0 || ZCViewUtil.getFilteredCount(report) != 0 ||
                ZCViewUtil.getGroupedColumnsCount(report) != 0 || ZCViewUtil.getSortedColumnsCount(report) != 0
    }

}

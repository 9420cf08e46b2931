/*
 * Runs kanban report operations in coroutines and reports their progress through LiveData events.
 * Each operation launches in viewModelScope, posts a loading resource, does its work inside
 * executeAsync with the caller's AsyncProperties, then posts success, or failure when a
 * ZCException is thrown. All operations work on the one ZCReport held in the base class's live
 * data, and zcComponent must be non-null by the time the work runs. executeActionInBackground
 * casts the result of getZCActionResult to KanbanReportZCActionUIHolder, the type that
 * provideZCActionUIHolder creates here.
 */
package com.zoho.creator.ui.report.kanban

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.launch

class KanbanReportViewModel(application: Application) : ReportBaseViewModel<ZCReport>(application) {

    /**
     * refreshReport posts to this stream, and success always carries true.
     */
    val reportRefreshEvent = MutableLiveData<ViewModelEvent<Resource<Boolean>>>()
    /**
     * A success can carry a null result when the update utility returns none.
     */
    val recordUpdateEvent = MutableLiveData<ViewModelEvent<Resource<ZCActionResult?>>>()
    val columnLoadMoreEvent = MutableLiveData<ViewModelEvent<Resource<Boolean>>>()

    /**
     * Progress of executeActionInBackground; the holder carries both the action and its result.
     */
    val actionResultEvent = MutableLiveData<ViewModelEvent<Resource<KanbanReportZCActionUIHolder>>>()

    override fun executeActionInBackground(action: ZCAction, records: List<ZCRecord>, asyncProperties: AsyncProperties, isNetworkAvailable : Boolean) {

        viewModelScope.launch {
            actionResultEvent.postValue(ViewModelEvent(Resource.loading(asyncProperties)))

            try{
               // The reload runs inside the same async block, so success is posted only after the
               // records have been reloaded.
               val kanbanReportZCActionUIHolder = executeAsync(getApplication(), asyncProperties) {
                    (getZCActionResult(action, records, isNetworkAvailable) as KanbanReportZCActionUIHolder).apply {
                        // Reload only when the action succeeded
                        if(actionResult?.isError == false) {
                            // A null actionResult makes the check false, so a missing result skips
                            // the reload just as an error does.
                            getZcReport().reloadRecords(isNetworkAvailable, false, zcComponent!!)
                        }
                    }
                }

                actionResultEvent.postValue(ViewModelEvent(Resource.success(kanbanReportZCActionUIHolder, asyncProperties)))
            }
            catch (ze : ZCException) {
                actionResultEvent.postValue(ViewModelEvent(Resource.failure(ze, asyncProperties)))
            }
        }

    }

    /**
     * Kanban reports need no extra async work after the report fetch.
     */
    override suspend fun actionsToBeDoneInAsyncAfterReportFetch(reportObjectHolder: ReportObjectHolder<ZCReport>) {

    }

    override fun provideZCActionUIHolder(action: ZCAction, records: List<String>, result: ZCActionResult?): ZCActionUIHolder {
        return KanbanReportZCActionUIHolder(action, records, result)
    }

    /**
     * The JVM name keeps this getter from clashing with getZcReport() below, which has the default
     * getter signature.
     */
    @get:JvmName("zcReportProp")
    val zcReport: ZCReport
        get() = getZcReport()

    /**
     * The cast throws if the live data holds null or a non-ZCReport value.
     */
    fun getZcReport() : ZCReport {
        return getReportFromLiveData() as ZCReport
    }

    /**
     * Progress goes to the LiveData the caller passes in, not to a field of this class.
     */
    fun loadMoreRecordsInColumn(zcKanbanColumn: ZCKanbanColumn, isNetworkAvailable : Boolean, isFromCached : Boolean, asyncProperties: AsyncProperties, recordsUpdateEvent : MutableLiveData<ViewModelEvent<Resource<Boolean>>>) {
        viewModelScope.launch {
            recordsUpdateEvent.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try{
                executeAsync(getApplication(), asyncProperties) {
                    getZcReport().loadMoreKanbanColumnRecords(zcComponent!!, zcKanbanColumn, isNetworkAvailable, isFromCached)
                }
                recordsUpdateEvent.postValue(ViewModelEvent(Resource.success(true, asyncProperties)))
            }
            catch (ze : ZCException) {
                recordsUpdateEvent.postValue(ViewModelEvent(Resource.failure(ze, asyncProperties)))
            }
        }
    }

    fun refreshReport(asyncProperties: AsyncProperties, isNetworkAvailable: Boolean) {
        viewModelScope.launch {
            reportRefreshEvent.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try{
                executeAsync(getApplication(), asyncProperties) {
                    getZcReport().reloadRecords(isNetworkAvailable, false, zcComponent!!)
                }
                reportRefreshEvent.postValue(ViewModelEvent(Resource.success(true, asyncProperties)))
            }
            catch (ze : ZCException) {
                reportRefreshEvent.postValue(ViewModelEvent(Resource.failure(ze, asyncProperties)))
            }
        }
    }

    /**
     * The moved record and its source and target columns are read from the report's
     * fromKanbanColumnForUpdate and toKanbanColumnForUpdate, so these must be set on the report
     * before this is called.
     */
    fun updateRecordOnDrop(asyncProperties: AsyncProperties, isNetworkAvailable: Boolean) {

        viewModelScope.launch {
            recordUpdateEvent.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try{
                val zcActionResult = executeAsync(getApplication(), asyncProperties) {
                    val kanbanReport = getZcReport()
                    val result = ZOHOCreatorReportUtil.updateRecordInKanbanReport(isNetworkAvailable, kanbanReport)
                    // Only the two columns involved are refreshed, and only when the update
                    // returned a non-error result; a null or error result is still posted as
                    // success for the observer to inspect.
                    if(result != null && !result.isError) {
                        kanbanReport.refreshKanbanColumnRecordsAfterDragAndDrop(kanbanReport.fromKanbanColumnForUpdate, kanbanReport.toKanbanColumnForUpdate, isNetworkAvailable, false, zcComponent!!)
                    }
                    result
                }

                recordUpdateEvent.postValue(ViewModelEvent(Resource.success(zcActionResult, asyncProperties)))
            }
            catch (ze : ZCException) {
                recordUpdateEvent.postValue(ViewModelEvent(Resource.failure(ze, asyncProperties)))
            }

        }
    }

    /**
     * Success carries true once the utility returns, whatever the columns now hold; an empty list
     * still runs the full loading-then-success sequence.
     */
    fun loadMoreKanbanColums(columnsToLoad: List<ZCKanbanColumn>, asyncProperties: AsyncProperties, isNetworkAvailable: Boolean, loadFromCacheIfAvaiable: Boolean) {
        viewModelScope.launch {
            columnLoadMoreEvent.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try{
                executeAsync(getApplication(), asyncProperties) {
                    ZOHOCreatorReportUtil.loadMoreKanbanColumns(zcComponent!!, getZcReport(), columnsToLoad, isNetworkAvailable, loadFromCacheIfAvaiable)
                }
                columnLoadMoreEvent.postValue(ViewModelEvent(Resource.success(true, asyncProperties)))
            }
            catch (ze : ZCException) {
                columnLoadMoreEvent.postValue(ViewModelEvent(Resource.failure(ze, asyncProperties)))
            }
        }
    }

}

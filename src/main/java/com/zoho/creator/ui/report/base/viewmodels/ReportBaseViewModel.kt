/*
 * Loads a report into reportLiveData, reading it from the offline cache, from the network, or
 * around a record id from a notification. It keeps a linked RecordsCountViewModel's total-record
 * count in step with the loaded report. It also runs report-level and record-level actions and
 * reports their progress through LiveData events. zcComponent is the shared state: fetchReport
 * sets it, and the count, action and refetch paths read it with non-null assertions. zcApp and
 * zcComponent must both be assigned before setRecordsCountViewModel is called.
 */
package com.zoho.creator.ui.report.base.viewmodels

import android.app.Application
import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.OpenUrlValueHolder
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.RecordsCountViewModel
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base for report screens, where T is the concrete report type. Subclasses supply record-action
 * execution, UI-action execution, the action UI holder, and the suspend work that runs after each
 * fetch.
 */
abstract class ReportBaseViewModel<T : ZCBaseReport>(application: Application) :
    BaseViewModel(application) {
    /**
     * Assigned by every fetchReport call and read with !! by executeReportFetchTask,
     * fetchRecordCount and the post-fetch step, so those throw until a fetch has started.
     */
    var zcComponent: ZCComponent? = null
    /**
     * Only read in setRecordsCountViewModel, through checkNotNull.
     */
    var zcApp: ZCApplication? = null

    /**
     * When true, a DELETE action removes rows from the local offline tables instead of calling the
     * server.
     */
    var isOfflineFlow = false
    var isInitialFetchCompleted = false
    /**
     * Stays null until setRecordsCountViewModel runs. fetchRecordCount quietly returns while it is
     * null, but getRecordCountLiveData throws.
     */
    private var recordsCountViewModel: RecordsCountViewModel? = null

    /**
     * Holds the currently loaded report; every getReportFromLiveData call reads its data field.
     */
    val reportLiveData = MutableLiveData<Resource<ReportObjectHolder<T>>>()
    val recordsUpdated = MutableLiveData<ViewModelEvent<Resource<List<ZCRecord>>>>()
    /**
     * Receives a loading event first, then success or failure, from the report-level
     * executeAction.
     */
    val reportLevelActionLiveData =
        MutableLiveData<ViewModelEvent<Resource<ZCAction>>>()
    /**
     * Fed only by executeReportFetchTask, which never touches reportLiveData.
     */
    val updatedReport = MutableLiveData<ViewModelEvent<Resource<ZCReport>>>()
    /**
     * Exposed only through getSectionsFetchEvent.
     */
    private val sectionsFetchEvent =
        MutableLiveData<ViewModelEvent<Resource<Pair<OpenUrlValueHolder, List<ZCSection>>>>>()

    /**
     * Runs inside the executeAsync block after the holder is built, including the cache-failure
     * fallback, so the subclass's work finishes before the success value is posted.
     */
    abstract suspend fun actionsToBeDoneInAsyncAfterReportFetch(reportObjectHolder: ReportObjectHolder<T>)

    /**
     * Read only by updateRecordCountFromLiveData, where false stops a finished count from being
     * copied into the report.
     */
    protected open fun isRecordCountSupportedReport(): Boolean {
        return true
    }

    fun getReportFromLiveData(): T? {
        return reportLiveData.value?.data?.report
    }

    /**
     * The renamed JVM getter keeps this property from clashing with the getReportFromLiveData()
     * function, which has the same JVM signature.
     */
    @get:JvmName("reportFromLiveDataProp")
    val reportFromLiveData: T?
        get() = getReportFromLiveData()

    /**
     * Throws IllegalStateException when no report has been posted yet or the last Resource carried
     * no data.
     */
    fun requireReportFromLiveData(): T {
        return checkNotNull(getReportFromLiveData())
    }

    /**
     * Sets the component's offline flags so a later fetch knows whether to read from the local
     * table. Example: the download is complete, the user is not in offline view, offline is not
     * forced and the network is up, so the component is left unchanged.
     */
    fun configureOfflineDetailsForComponent(
        zcComponent: ZCComponent,
        shouldStoreOffline: Boolean,
        forceOfflineView: Boolean
    ) {
        // Here we are checking if we should actually store the component offline such that we know whether to fetch it from database or network
        val recordsDBHelper: ZCRecordsDBHelper? = ZOHOCreator.recordDBHelper
        recordsDBHelper?.run {
            val tableName = this.getSavedViewTableName(
                zcComponent.appLinkName,
                zcComponent.appOwner,
                zcComponent.componentLinkName
            )
            // With no saved table, or when offline storage is not wanted, the component is not
            // touched at all.
            if (tableName != null && shouldStoreOffline) {
                if (this.isDownloadCompletedForView(tableName)) {
                    if (this.getIsUserViewingOfflineView(tableName) || forceOfflineView) {
                        zcComponent.isStoredInOffline = true
                        zcComponent.offlineStoredTableName = tableName
                    } else if (!ZCBaseUtil.isNetworkAvailable(getApplication())) {
                        zcComponent.isStoredInOffline = true
                        zcComponent.offlineStoredTableName = tableName
                    }
                } else {
                    // An incomplete download clears both the stored flag and the table name, so
                    // the network path is taken.
                    zcComponent.setShouldStoredInOffline(false)
                    zcComponent.offlineStoredTableName = null
                }
            }
        }
    }

    /**
     * Shared by the three public fetch entry points. isLoadingFromCache picks the cache read and
     * disables the count fetch, and a non-null recordIDFromNotification switches to the
     * record-centred getReport call.
     */
    private fun fetchReport(component : ZCComponent,isLoadingFromNetwork: Boolean, asyncProperties: AsyncProperties,
                            isLoadingFromCache: Boolean, recordIDFromNotification: String?,
                            addReportCriteria: Boolean) {
        // The report is read from the offline cache when isLoadingFromCache is true
        zcComponent = component
        viewModelScope.launch {
            var criteriaParams: ArrayList<Any?>? = null
            val reportFromLiveData = getReportFromLiveData()
            // Criteria come only from an already loaded ZCReport and only when addReportCriteria
            // is set. In every other case criteriaParams stays null and the fetch carries no
            // criteria.
            if (reportFromLiveData != null && reportFromLiveData is ZCReport) {
                if (addReportCriteria) {
                    criteriaParams = arrayListOf()
                    ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(
                        reportFromLiveData,
                        true,
                        criteriaParams
                    )
                }
            }
            // The count request starts alongside the report fetch with refresh=true, so it does
            // not wait for a loaded report. forceFetchFromServer mirrors addReportCriteria.
            if (!isLoadingFromCache) {
                fetchRecordCount(true, addReportCriteria)
            }
            executeAsync(getApplication(), asyncProperties, reportLiveData) {
                var reportObjectHolder: ReportObjectHolder<T>
                try {
                    val report: ZCBaseReport = if (recordIDFromNotification == null) {
                        ZOHOCreatorReportUtil.getReportNew(
                            isLoadingFromNetwork,
                            component,
                            -1,
                            isLoadingFromCache,
                            criteriaParams
                        )
                    } else
                        ZOHOCreatorReportUtil.getReport(
                            component,
                            isLoadingFromNetwork,
                            recordIDFromNotification,
                            true
                        )
                    // isFetchedFromOffline is simply the inverse of isLoadingFromNetwork.
                    reportObjectHolder =
                        ReportObjectHolder(report as T, !isLoadingFromNetwork, isLoadingFromCache)
                    // For list reports, every table name stored for this downloaded view is kept
                    // on the holder for the caller.
                    if (reportObjectHolder.report.isListReportComponent && ZOHOCreator.recordDBHelper != null) {
                        val zcRecordsHelper = ZOHOCreator.recordDBHelper
                        val listOfOlderTables = zcRecordsHelper!!.getListOfAllTableNamesForDownloadedView(
                            reportObjectHolder.report.appLinkName,
                            reportObjectHolder.report.appOwner,
                            reportObjectHolder.report.componentLinkName
                        )
                        reportObjectHolder.oldTableNamesList = listOfOlderTables.toMutableList()
                    }
                    // In the notification flow the report is set as the current view
                    if (recordIDFromNotification != null && reportObjectHolder.report is ZCReport) {
                        // Sets the global current view, so other code reading
                        // ZOHOCreator.currentView sees this notification report.
                        ZOHOCreator.currentView = reportObjectHolder.report
                        reportObjectHolder.report.setNotificationView(true)
                        reportObjectHolder.report.setSelectedNotificationRecId(
                            recordIDFromNotification
                        )
                    }
                } catch (zcException: Exception) {
                    if (isLoadingFromCache) { //Fetch from cache failed,we will fetch data from server here
                        // The retry drops criteriaParams and marks the holder as not from cache.
                        // Any exception from this retry propagates.
                        val offlineReport = ZOHOCreatorReportUtil.getReportNew(
                            isLoadingFromNetwork,
                            component,
                            -1,
                            false
                        )
                        reportObjectHolder = ReportObjectHolder(offlineReport as T, !isLoadingFromNetwork, false)
                    } else throw zcException
                }
                actionsToBeDoneInAsyncAfterReportFetch(reportObjectHolder)
                reportObjectHolder
            }?.let {
                // Copies the flags that configureOfflineDetailsForComponent may have set on the
                // component onto the loaded report before it is posted.
                it.report.isStoredInOffline = zcComponent!!.isStoredInOffline
                it.report.offlineStoredTableName = zcComponent!!.offlineStoredTableName
                reportLiveData.postValue(Resource.success(it, asyncProperties))
                // Cache loads started no count fetch, so they skip reconciliation.
                if (!isLoadingFromCache) updateRecordCountFromLiveData(it.report)
            }
        }
    }

    /**
     * Record-level executeAction delegates here without any handling of its own.
     */
    protected abstract fun executeActionInBackground(
        actionToBeExecuted: ZCAction,
        records: List<ZCRecord>,
        asyncProperties: AsyncProperties,
        isLoadingFromNetwork: Boolean
    )

    /**
     * Called by getZCActionResult whenever an action produced a result or a bulk-edit form.
     */
    abstract fun provideZCActionUIHolder(
        action: ZCAction, recordIDs: List<String>, result: ZCActionResult?
    ): ZCActionUIHolder

    /**
     * The default throws NotImplementedError, so executeUIAction works only in subclasses that
     * override this.
     */
    protected open fun executeUIActionInBackground(
        action: ReportUIAction,
        info: UIActionInfo,
        asyncProperties: AsyncProperties,
        isLoadingFromNetwork: Boolean
    ) {
        throw NotImplementedError()
    }

    /**
     * Cache read with no criteria. If the cache read throws, fetchReport retries from the network.
     */
    fun fetchReportFromCache(
        component : ZCComponent,
        isLoadingFromNetwork: Boolean,
        asyncProperties: AsyncProperties
    ) {
        fetchReport(component, isLoadingFromNetwork, asyncProperties, true, null, false)
    }

    /**
     * Network read; addReportCriteria reuses the criteria of the report already held.
     */
    fun fetchReportFromNetwork(
        component : ZCComponent,
        isLoadingFromNetwork: Boolean,
        asyncProperties: AsyncProperties,
        addReportCriteria: Boolean = false
    ) {
        fetchReport(component, isLoadingFromNetwork, asyncProperties, false, null, addReportCriteria)
    }

    /**
     * Loads the report for a record opened from a notification and makes it the current view.
     */
    fun fetchReportUsingRecordId(
        component : ZCComponent,
        isLoadingFromNetwork: Boolean,
        asyncProperties: AsyncProperties,
        recordId: String
    ) {
        fetchReport(component, isLoadingFromNetwork, asyncProperties, false, recordId, false)
    }

    /**
     * Refetches the current component from the network with no criteria and a page value of -1.
     * The result goes to updatedReport, and zcComponent must already be set.
     */
    fun executeReportFetchTask() {
        // TODO: Need to check this function to post report also.
        val asyncProps = asyncProperties(this) {
            loaderText = getApplication<Application>().getString(R.string.report_loading_msg)
        }
        // Set synchronously with value, so the loading event is seen before the coroutine starts.
        updatedReport.value = ViewModelEvent(Resource.loading(asyncProps))
        viewModelScope.launch {
            var exception : ZCException? = null
            var report : ZCReport? = null
            fetchRecordCount(true, false)
            // The server call runs on IO, and both caught exception types are saved into locals so
            // the events are posted back on the launching dispatcher.
            withContext(Dispatchers.IO){
                try {
                    report = ZOHOCreatorReportUtil.getReportNew(
                        true,
                        zcComponent!!,
                        -1,
                        false
                    ) as ZCReport
                }
                catch (zcException : ZCException){
                    exception = zcException
                }
                catch (cloneNotSupportedException: CloneNotSupportedException){
                    cloneNotSupportedException.printStackTrace()
                    // Clone failures are wrapped in a ZCException that carries the generic error
                    // string.
                    exception = ZCException(getApplication<Application>().getString(R.string.commonerror_erroroccured), 2, cloneNotSupportedException.message)
                }
            }
            // On success the cached count is copied into the new report before the event is
            // posted.
            if (exception == null && report != null){
                updateRecordCountFromLiveData(report!!)
                updatedReport.value = ViewModelEvent(Resource.success(report!!, asyncProps))
            }
            else if (exception != null) {
                updatedReport.value = ViewModelEvent(Resource.failure(exception!!, asyncProps))
            }
        }
    }

    /**
     * Report-level actions need a loaded ZCReport, or checkNotNull throws before launching. Only
     * the push-notification types do any work, and every other type posts success straight away.
     */
    fun executeAction(
        action: ZCAction,
        asyncProperties: AsyncProperties,
        isLoadingFromNetwork: Boolean
    ) {
        val reportObjectHolder = checkNotNull(reportLiveData.value?.data)
        val zcBaseReport: ZCReport = reportObjectHolder.report as ZCReport
        viewModelScope.launch {
            reportLevelActionLiveData.postValue(
                ViewModelEvent(Resource.loading(asyncProperties))
            )
            try {
                executeAsync(getApplication(), asyncProperties, null) {
                    if (action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION || action.type == ZCActionType.DISABLE_PUSH_NOTIFICATION) {
                        val pushNotificationAction = if (action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION) "enable" else "disable"
                        val pushNotificationReportComponent: List<ZCComponent> = listOf(zcComponent!!)
                        val pushNotificationStatus: HashMap<*, *> =
                            ZOHOCreator.enablePushNotificationForReport(
                                pushNotificationReportComponent,
                                zcBaseReport.getZCApp(),
                                pushNotificationAction
                            )
                        // A missing key gives null, which leaves isNotificationEnabled unchanged
                        // while success is still posted. Example: ENABLE with the map returning
                        // true for componentLinkName sets the flag to true.
                        val actionSuccess = pushNotificationStatus.get(zcBaseReport.componentLinkName) as Boolean?
                        if (actionSuccess == true) {
                            zcBaseReport.isNotificationEnabled = action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION
                        }
                    }
                }
                reportLevelActionLiveData.postValue(
                    ViewModelEvent(Resource.success(action, asyncProperties))
                )
            } catch (zcException: ZCException) {
                zcException.printStackTrace()
                reportLevelActionLiveData.postValue(
                    ViewModelEvent(Resource.failure(zcException, asyncProperties))
                )
            }
        }
    }

    /**
     * The record-level overload passes everything through to the subclass implementation.
     */
    fun executeAction(
        action: ZCAction,
        records: List<ZCRecord>,
        asyncProperties: AsyncProperties,
        isLoadingFromNetwork: Boolean
    ) {
        executeActionInBackground(action, records, asyncProperties, isLoadingFromNetwork)
    }

    /**
     * Runs one record action synchronously and wraps the outcome in the subclass's UI holder. It
     * returns null when the action produced neither a result nor a bulk-edit form.
     */
    suspend fun getZCActionResult(
        zcAction: ZCAction,
        records: List<ZCRecord>,
        isLoadingFromNetwork: Boolean
    ): ZCActionUIHolder? {
        var report: ZCReport = checkNotNull(reportLiveData.value?.data?.report) as ZCReport
        val recordIds = ZCReportUIUtil.getRecordIDListFromRecords(records)
        val zcActionResult: ZCActionResult?
        var zcFormForEdit: ZCForm? = null
        when (zcAction.type) {
            ZCActionType.DELETE -> {
                // This branch reads recordIds[0], so it needs a non-empty record list, and only
                // the first record is removed. An empty ZCActionResult is returned even when the
                // DB helper or the current form is missing.
                zcActionResult = if (isOfflineFlow) {
                    val recordsDBHelper: ZCRecordsDBHelper? =
                        ZOHOCreator.recordDBHelper
                    val currentForm: ZCComponent? = ZOHOCreator.currentForm
                    recordsDBHelper?.let {
                        if (currentForm != null) {
                            // The table name is built from the current form's parts: app link name
                            // "a", owner "b" and component "c" give "zc_a_b_c".
                            recordsDBHelper.deleteValueFromOfflineSubmissionsTable(
                                "zc_" + currentForm.appLinkName + "_" + currentForm.appOwner + "_" + currentForm.componentLinkName,
                                recordIds[0] + "",
                                ZCOfflineUtil.getDBSyncStatus()
                            )
                            recordsDBHelper.deleteValueFromOfflineSubmissionsTable(
                                "offline_action",
                                recordIds[0] + "",
                                ZCOfflineUtil.getDBSyncStatus()
                            )
                        }
                    }
                    val zcActionResultVar = ZCActionResult()
                    zcActionResultVar
                } else {
                    // The online path deletes every selected record in one call.
                    ZOHOCreatorReportUtil
                        .deleteRecords(
                            report,
                            recordIds,
                            isLoadingFromNetwork
                        )
                }
            }

            ZCActionType.CUSTOM_ACTION -> {
                zcActionResult =
                    ZOHOCreatorReportUtil.executeCustomAction(
                        report,
                        zcAction.customActionId,
                        zcAction.workflowLinkName,
                        recordIds.toMutableList()
                    )
            }

            ZCActionType.BULK_EDIT -> {
                // Bulk edit returns no result, but the form alone is enough for a holder to be
                // built below.
                zcFormForEdit = ZOHOCreatorFormUtil.getFormForBulkEditRecords(records)
                zcActionResult = null
            }

            ZCActionType.DUPLICATE -> {
                zcActionResult =
                    ZOHOCreatorReportUtil.duplicateRecords(report, recordIds.toMutableList())
            }

            else -> {
                // Any other action type yields null, so the caller receives no holder.
                zcActionResult = null
            }
        }

        // Example: DUPLICATE returns a result, so a holder is built with a null bulk-edit form.
        // For BULK_EDIT the holder carries the form and a null result.
        if (zcActionResult != null || zcFormForEdit != null) {
            val zcActionUIHolder = provideZCActionUIHolder(zcAction, recordIds, zcActionResult);
            zcActionUIHolder.setBulkEditForm(zcFormForEdit)
            return zcActionUIHolder
        } else {
            return null
        }
    }

    suspend fun fetchRelatedDatablockSync(zcDatablock: ZCDatablock, record: ZCRecord): ZCReport? {
        // Needs a loaded ZCReport; otherwise checkNotNull or the cast throws.
        val report = checkNotNull(getReportFromLiveData()) as ZCReport
        return fetchRelatedDatablockSync(getApplication(), report, zcDatablock, record)
    }

    fun executeUIAction(
        action: ReportUIAction,
        info : UIActionInfo,
        asyncProperties: AsyncProperties
    ) {
        // Current network availability is passed in as the isLoadingFromNetwork flag.
        executeUIActionInBackground(
            action,
            info,
            asyncProperties,
            ZCBaseUtil.isNetworkAvailable(getApplication())
        )
    }

    /**
     * Decides whether to ask the count view model for a total. Example: refresh=false with a
     * loaded, non-cached report whose total is -1 fetches with force=true, while a known total
     * such as 42 does nothing.
     */
    fun fetchRecordCount(refresh : Boolean = false, forceFetchFromServer : Boolean = false){
        // Here we are getting the records count for the reports which we support.
        if (recordsCountViewModel == null) return
        // Skipped while a count is already LOADING, so a second request is not started.
        if (getRecordCountLiveData().value?.status != ResourceStatus.LOADING) {
            val objectHolder = getReportFromLiveData()
            if (objectHolder != null && !refresh){
                if (objectHolder is ZCReport){
                    if (objectHolder.isCachedReport){
                        // Records count is not fetched for cached reports.
                        return
                    }
                    if (objectHolder.totalNoOfRecords == -1) {
                        requireRecordCountViewModel().fetchRecordCount(zcComponent!!, objectHolder as ZCReport, true)
                    }
                }
            }
            else{
                // We will be trying to fetch the records count when the report is not available,
                // when we are forcefully invoking the fetch records count.
                 requireRecordCountViewModel().fetchRecordCount(zcComponent!!, if (objectHolder is ZCReport) objectHolder else null, forceFetchFromServer)
            }
        }
    }

    /**
     * A null count is stored as -1, the value that fetchRecordCount and
     * updateRecordCountFromLiveData treat as unknown.
     */
    fun updateRecordsCountInModel(recordsCount : Int?){
        // Here we are updating the records count to the report model that we cache in memory.
        val objectHolder = getReportFromLiveData()
        if (objectHolder != null && objectHolder is ZCReport){
            objectHolder.totalNoOfRecords = recordsCount ?: -1
        }
    }

    private fun requireRecordCountViewModel() : RecordsCountViewModel {
        return checkNotNull(recordsCountViewModel)
    }

    /**
     * The field is assigned before the checks, so calling this before zcApp or zcComponent is set
     * throws after the view model is already attached.
     */
    fun setRecordsCountViewModel(recordsCountViewModel: RecordsCountViewModel){
        this.recordsCountViewModel = recordsCountViewModel
        requireRecordCountViewModel().init(checkNotNull(zcApp), checkNotNull(zcComponent))
    }

    /**
     * Renamed JVM getter, so it does not clash with the getRecordCountLiveData() function.
     */
    @get:JvmName("recordCountLiveDataProp")
    val recordCountLiveData: MutableLiveData<Resource<Int>>
        get() = getRecordCountLiveData()

    fun getRecordCountLiveData() : MutableLiveData<Resource<Int>> {
        // Throws if no count view model is attached or it holds no LiveData for this component.
        return checkNotNull(requireRecordCountViewModel().getRecordCount(checkNotNull(zcComponent)))
    }

    /**
     * Fills in the report's total after a fetch, but only while it is still -1 and the subclass
     * supports counts. A count still LOADING is left for later, and null data keeps -1.
     */
    private fun updateRecordCountFromLiveData(zcBaseReport: ZCBaseReport) {
        if (zcBaseReport is ZCReport) {
            if (zcBaseReport.totalNoOfRecords == -1 && isRecordCountSupportedReport()){
                // Here we cover the case where we have initiate the records fetch in LiveData,
                // But that has completed in the later time.

                if (getRecordCountLiveData().value?.status != ResourceStatus.LOADING){
                    zcBaseReport.totalNoOfRecords = getRecordCountLiveData().value?.data ?: -1
                }
            }
        }
    }

    /**
     * oldTableNamesList is filled only for list reports when a records DB helper exists, and stays
     * null otherwise.
     */
    class ReportObjectHolder<T>(val report: T, val isFetchedFromOffline : Boolean, val isFetchedFromCache : Boolean = false) {
        var oldTableNamesList : MutableList<String>? = null
    }

    /**
     * Returns the private event holder itself, so callers can both observe it and post to it.
     */
    fun getSectionsFetchEvent(): MutableLiveData<ViewModelEvent<Resource<Pair<OpenUrlValueHolder, List<ZCSection>>>>> {
        return sectionsFetchEvent
    }

    /**
     * Returns false when no component has been set yet.
     */
    fun isUserViewingOfflineView() : Boolean {
        return zcComponent?.let { ZOHOCreatorReportUtil.isUserViewingOfflineView(it) }
            ?: false
    }

    companion object {
        /**
         * Resolves the report behind a datablock. blockType 1 returns the parent report itself,
         * and blockType 2 uses a per-record cache keyed viewID + "_" + recordId, so view "v" and
         * record "r" give "v_r". Any other type returns null.
         */
        suspend fun fetchRelatedDatablockSync(context : Context, report: ZCReport, zcDataBlock : ZCDatablock, record : ZCRecord): ZCReport? {
            var dblReport: ZCReport? = null
            when (zcDataBlock.blockType) {
                // Embedded
                1 -> return report
                // Related
                2 -> {
                    dblReport = report.relatedDatablocksViewMap[zcDataBlock.viewID + "_" + record.recordId]
                    if (dblReport == null) {
                        // On a cache miss the related report is fetched, with the network used
                        // only when the context reports connectivity. A null result is returned
                        // without being cached.
                        dblReport = ZOHOCreatorReportUtil.getReportForRelatedDatablock(report, zcDataBlock.viewID, record.recordId, zcDataBlock.identifier, ZCBaseUtil.isNetworkAvailable(context))
                        if (dblReport != null) {
                            report.addViewIntoRelatedDatablocksViewMap(zcDataBlock.viewID + "_" + record.recordId, dblReport)
                            if (zcDataBlock.blockType == 2) {
                                // Links the related report back to its parent report, record and
                                // datablock so later code can find its origin.
                                dblReport.baseRecordIdForRelatedDataBlockCase = record.recordId
                                dblReport.baseReportForRelatedDataBlockCase = report
                                dblReport.parentDataBlockObjectForRelatedDataBlockCase = zcDataBlock

                            }
                        }
                    }
                }
            }
            return dblReport
        }
    }
}

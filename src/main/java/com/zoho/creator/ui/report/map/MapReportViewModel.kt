/*
 * Loads and reloads records for a map report, runs record actions and then reloads the records,
 * and stores the map search values (radius, latitude, longitude). The search values go on the
 * loaded report, or on zcComponent if no report is loaded yet. All background work runs in
 * viewModelScope through executeAsync. Each operation first posts a loading state, wrapped in
 * ViewModelEvent, to actionResultLiveData or recordsUpdated, then a success or failure state.
 * setMapValuesAndReload either reloads the loaded report's records or fetches the report itself.
 */
package com.zoho.creator.ui.report.map

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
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

class MapReportViewModel(application: Application) : ReportBaseViewModel<ZCReport>(application) {
    var mapType: Int = 100
    /**
     * Receives the results of executeActionInBackground; each successful holder also carries the
     * records reloaded after the action.
     */
    val actionResultLiveData = MutableLiveData<ViewModelEvent<Resource<ListReportZCActionUIHolder>>>()

    override fun executeActionInBackground(
        action: ZCAction,
        records: List<ZCRecord>,
        asyncProperties: AsyncProperties,
        isNetworkAvailable: Boolean
    ) {
        // The report is read before the coroutine starts, so this throws if no report has been
        // loaded yet.
        val zcReport = getReportFromLiveData()!!
        viewModelScope.launch {
            actionResultLiveData.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val uiHolder = executeAsync(getApplication(), asyncProperties, null) {
                    // The cast holds because provideZCActionUIHolder in this class always builds a
                    // ListReportZCActionUIHolder.
                    val result =
                        getZCActionResult(action, records, isNetworkAvailable) as ListReportZCActionUIHolder
                    // The reload runs in the same async block, so success is posted only after
                    // both the action and the reload finish; this local shadows the records
                    // parameter.
                    val records = zcReport.getReloadRecords(isNetworkAvailable, false, zcComponent!!)
                    result.refreshedRecords = records
                    result
                }
                actionResultLiveData.postValue(ViewModelEvent(Resource.success(uiHolder, asyncProperties)))
            } catch (exception: ZCException) {
                actionResultLiveData.postValue(ViewModelEvent(Resource.failure(exception, asyncProperties)))
            }
        }
    }

    fun reloadRecords(asyncProperties: AsyncProperties) {
        val isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(getApplication())
        fetchRecords(isNetworkAvailable, asyncProperties)
    }

    fun fetchRecords(isNetworkAvailable: Boolean, asyncProperties: AsyncProperties) {
        // Throws if the report resource or its data is null.
        val zcReport = (reportLiveData.value!!.data!!).report
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val listOfRecords = executeAsync(getApplication(), asyncProperties, null) {
                    // Reloads the report's records in place; ZCViewUtil.getRecords then reads the
                    // records from that same report object.
                    zcReport.reloadRecords(isNetworkAvailable, false, zcComponent!!)
                    ZCViewUtil.getRecords(zcReport)
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(listOfRecords, asyncProperties)))
            } catch (exception: ZCException) {
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(exception, asyncProperties)))
            }
        }
    }

    /**
     * After actions run, the records are reloaded with a fresh network check.
     */
    fun onReportActionsExecuted(asyncProperties: AsyncProperties) {
        reloadRecords(asyncProperties)
    }

    override suspend fun actionsToBeDoneInAsyncAfterReportFetch(reportObjectHolder: ReportObjectHolder<ZCReport>) {
        // NOP
    }

    fun clearRecords() {
        val zcReport = getReportFromLiveData()
        zcReport?.clearRecords()
    }

    fun setMapValues(radius: Double, latitude: Double, longitude: Double) {
        val zcReport = getReportFromLiveData()
        // The values are left unchanged while the report's isGetRecInSpecificLocOFMap flag is set.
        if (zcReport != null && !zcReport.isGetRecInSpecificLocOFMap) {
            zcReport.distanceUnit = 2
            zcReport.mapRadius = radius.toString()
            zcReport.latitude = latitude
            zcReport.longitude = longitude
        }
    }

    fun setMapValuesAndReload(
        radius: Double,
        latitude: Double,
        longitude: Double,
        asyncProperties: AsyncProperties
    ) {
        val zcReport = getReportFromLiveData()
        if (zcReport != null) {
            zcReport.distanceUnit = 2
            zcReport.mapRadius = radius.toString()
            zcReport.latitude = latitude
            zcReport.longitude = longitude
            // Unlike setMapValues, this ignores the flag, overwrites the values and then clears
            // the flag, so later setMapValues calls are applied again.
            zcReport.setRecInSpecificLocOFMap(false)
            reloadRecords(asyncProperties)
        } else {
            // No report is loaded yet, so the values are set on the component before
            // fetchReportFromNetwork is called with it; nothing happens if zcComponent is also
            // null.
            val zcComponent = zcComponent
            if (zcComponent != null) {
                zcComponent.distanceUnit = 2
                zcComponent.mapRadius = radius.toString()
                zcComponent.latitude = latitude
                zcComponent.longitude = longitude
                val isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(getApplication())
                fetchReportFromNetwork(zcComponent, isNetworkAvailable, asyncProperties)
            }
        }
    }

    override fun provideZCActionUIHolder(
        zcAction: ZCAction,
        records: List<String>,
        actionResult: ZCActionResult?
    ): ZCActionUIHolder {
        return ListReportZCActionUIHolder(zcAction, records, actionResult)
    }

    override fun isRecordCountSupportedReport(): Boolean {
        return false
    }
}

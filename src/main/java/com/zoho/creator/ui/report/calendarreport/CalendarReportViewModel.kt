/*
 * ViewModel for a calendar report that runs record actions and loads one month of records, each on
 * viewModelScope. Each call posts a loading event, then a success or failure event. The shared cal
 * field chooses the month and year for both paths. executeActionInBackground runs the action,
 * reloads that month's records and posts the holder to actionResultLiveData. fetchRecords loads
 * the month's record list and posts the extracted records to recordsUpdated.
 */
package com.zoho.creator.ui.report.calendarreport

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
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.GregorianCalendar

class CalendarReportViewModel(application: Application) : ReportBaseViewModel<ZCReport>(application) {

    val actionResultLiveData = MutableLiveData<ViewModelEvent<Resource<CalendarReportZCActionUIHolder>>>()

    /**
     * Month and year read by both loaders; set it before calling them. Calendar.MONTH is
     * zero-based, so March is read as 2.
     */
    var cal: GregorianCalendar

    init {
        cal = Calendar.getInstance() as GregorianCalendar
    }

    override fun isRecordCountSupportedReport(): Boolean {
        return false
    }

    override suspend fun actionsToBeDoneInAsyncAfterReportFetch(holder: ReportObjectHolder<ZCReport>) {
        //nothing
    }

    override fun provideZCActionUIHolder(action: ZCAction, records: List<String>, actionResult: ZCActionResult?): ZCActionUIHolder {
        return CalendarReportZCActionUIHolder(action, records, actionResult)
    }

    override fun executeActionInBackground(action: ZCAction, records: List<ZCRecord>, asyncProperties: AsyncProperties, isNetworkAvailable: Boolean) {
        // Throws on the caller's thread, before any loading event, if no report has been loaded.
        val report: ZCReport = getReportFromLiveData()!!
        viewModelScope.launch {
            // Loading is posted before the work starts, so observers see it ahead of the result.
            actionResultLiveData.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val actionUIHolder = executeAsync(getApplication(), asyncProperties) {
                    // The action runs first and the reload follows in the same block, so the
                    // reloaded records include the action's changes.
                    val calendarReportZCActionUIHolder: CalendarReportZCActionUIHolder = getZCActionResult(action, records, isNetworkAvailable) as CalendarReportZCActionUIHolder
                    report.loadCalendarRecords(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), isNetworkAvailable, zcComponent!!, true)
                    calendarReportZCActionUIHolder
                }
                actionResultLiveData.postValue(ViewModelEvent(Resource.success(actionUIHolder, asyncProperties)))
            } catch (e: ZCException) {
                actionResultLiveData.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }


    fun fetchRecords(isNetworkAvailable: Boolean, asyncProperties: AsyncProperties) {
        // Unlike executeActionInBackground, this returns quietly and posts nothing when no report
        // is loaded yet.
        val report = reportLiveData.value?.data?.report ?: return
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val result = executeAsync(getApplication(), asyncProperties) {
                    report.loadCalendarRecordsList(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), false, zcComponent!!, isNetworkAvailable)
                    // The success value is the record list read back from the report after the
                    // load.
                    ZCViewUtil.getRecords(report)
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(result, asyncProperties)))
            } catch (e: ZCException) {
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }
}

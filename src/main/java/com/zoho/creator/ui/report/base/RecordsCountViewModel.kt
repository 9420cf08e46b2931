/*
 * Loads and caches record counts for report components, keyed by each component's uuid. init must
 * run first for a uuid: it stores the application, the component and an empty LiveData, and later
 * calls with the same uuid change nothing. fetchRecordCount marks that LiveData as loading, works
 * out the count on the IO dispatcher and then sets the result on it. getRecordCount hands the same
 * LiveData to observers.
 */
package com.zoho.creator.ui.report.base

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.common.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordsCountViewModel: ViewModel() {

    val asyncProperties = AsyncProperties(null as CoroutineTaskInvoker?)

    /**
     * Observers read counts from these; an entry exists only after init, so getRecordCount returns
     * null before then.
     */
    val recordCountMap = mutableMapOf<String, MutableLiveData<Resource<Int>>>()
    private val zcAppMap  = mutableMapOf<String, ZCApplication>()
    private val zcComponentMap = mutableMapOf<String, ZCComponent>()

    fun getRecordCount(zcComponent: ZCComponent) : MutableLiveData<Resource<Int>>?
    {
        return recordCountMap[zcComponent.getUuid()]
    }

    fun fetchRecordCount(zcComponent: ZCComponent, report: ZCReport?, includeCriteria: Boolean) {
        val uuid = zcComponent.getUuid()
        // Without a prior init for this uuid the call does nothing, which also keeps the non-null
        // assertions below from failing.
        if(recordCountMap[uuid] != null) {

            val zcApplication = zcAppMap[uuid]!!
            val zcComponentLocal = zcComponentMap[uuid]!!

            val returnVal = recordCountMap[uuid]
            returnVal?.postValue(Resource.loading(asyncProperties))
            var returnValue: Resource<Int>? = null
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // Offline or cached reports already know their total, so no server call is needed
                    if(report != null && report.getTotalNoOfRecords() != -1) {
                        if(report.isShowingOfflineView() || report.isCachedReport()) {
                            returnValue = Resource.success(report.getTotalNoOfRecords(), asyncProperties)
                            return@withContext
                        }
                    }
                    try {
                        // Uses the application and component stored by init rather than the
                        // argument; the fourth argument is true only when no report is given.
                        val recordCount = ZOHOCreatorReportUtil.getRecordCountForReport(zcApplication, zcComponentLocal, report, report == null, includeCriteria)
                        returnValue = Resource.success(recordCount, asyncProperties)
                    } catch (ex: ZCException) {
                        Log.e("Record Count Loading", ex.message ?: "")
                        // Only ZCException becomes a failure resource; other exceptions are not
                        // caught here.
                        returnValue = Resource.failure(ex, asyncProperties)
                    }
                }
                // Runs after withContext returns, back on viewModelScope's main dispatcher, so the
                // value can be set directly.
                recordCountMap[uuid]?.value = returnValue
            }
        }
    }

    fun init(zcApplication: ZCApplication, zcComponent: ZCComponent) {
        val uuid = zcComponent.getUuid()
        if (!zcAppMap.containsKey(uuid)) {
            zcAppMap[uuid] = zcApplication
            zcComponentMap[uuid] = zcComponent
            recordCountMap[uuid] = MutableLiveData()
        }
    }
}

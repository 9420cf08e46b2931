/*
 * Keeps the blueprint state for one report record and exposes it to the UI through LiveData. init
 * must run before loadBlueprintInfo, which reads the lateinit report and record. The load runs on
 * the IO dispatcher and publishes loading, then success or failure, through blueprintInfo.
 * executeTransition does no work of its own: it only posts the chosen transition's ID for
 * observers.
 */
package com.zoho.creator.ui.report.base

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ZCBlueprintInfo
import com.zoho.creator.framework.model.components.report.ZCBlueprintTransition
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlueprintViewModel(applicationInstance: Application):BaseViewModel(applicationInstance){

    val blueprintInfo = MutableLiveData<Resource<ZCBlueprintInfo>>()
    /**
     * Starts as an empty string, so observers receive "" before any transition is chosen.
     */
    val executeTransitionID = MutableLiveData<String>("")
    lateinit var zcReport:ZCReport
    lateinit var zcRecord: ZCRecord

    /**
     * Must be called first; otherwise loadBlueprintInfo throws when it reads the lateinit
     * properties.
     */
    fun init(zcReport:ZCReport,zcRecord: ZCRecord){
        this.zcReport = zcReport
        this.zcRecord = zcRecord
    }

    fun loadBlueprintInfo(asyncProperties: AsyncProperties){

        viewModelScope.launch {
            // Set on the main thread before switching to IO, so observers see loading before any
            // result.
            blueprintInfo.value = Resource.loading(asyncProperties)
            try {
                val info = withContext(Dispatchers.IO){
                    ZOHOCreatorNew.getBlueprintInfo(zcReport,zcRecord.recordId)
                }
                // A null result is reported as a failure with an empty-message ZCException of code
                // 2; exceptions other than ZCException are not caught here.
                if(info!=null)blueprintInfo.value = Resource.success(info,asyncProperties) else blueprintInfo.value = Resource.failure(ZCException("", 2), asyncProperties)
            }catch (ex:ZCException){
                blueprintInfo.value = Resource.failure(ex, asyncProperties)
            }
        }
    }

    fun executeTransition(zcBlueprintTransition: ZCBlueprintTransition){
        // Setting the value notifies observers again even when the same ID is chosen twice.
        executeTransitionID.value = zcBlueprintTransition.transitionID
    }

}

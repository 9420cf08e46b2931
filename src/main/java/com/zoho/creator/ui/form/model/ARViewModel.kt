/*
 * Holds the AR sets loaded for one record and reports load progress to observers. loadARSet posts
 * a loading event, fills arSets from recordValue inside executeAsync, then posts success or
 * failure. getMarkerARSets filters whatever arSets holds when it is called, so it reflects the
 * last successful load.
 */
package com.zoho.creator.ui.form.model

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

class ARViewModel(private val applicationInstance: Application) : BaseViewModel(applicationInstance) {

    val arSets = ArrayList<ARSet>()
    val arActionEvent = MutableLiveData<Resource<Boolean>>()
    var recordValue: ZCRecordValue? = null
    var isValueSelected = false

    fun loadARSet(asyncProperty : AsyncProperties){
        viewModelScope.launch {
            arActionEvent.postValue(Resource.loading(asyncProperty))
            applicationInstance.executeAsync(asyncProperty) {
                try {
                    // recordValue must be set before loading, and only ZCException becomes a
                    // failure event.
                    val sets = recordValue!!.loadARSet()
                    // A null result keeps the previous sets but still reports success.
                    sets?.let {
                        arSets.clear()
                        arSets.addAll(it)
                    }
                    arActionEvent.postValue(Resource.success(true, asyncProperty))
                } catch (exception: ZCException) {
                    arActionEvent.postValue(Resource.failure(exception, asyncProperty))
                }
            }
        }
    }

    /**
     * Returns a new list on each call, so callers can change it without affecting arSets.
     */
    fun getMarkerARSets(): List<ARSet> {
        val markerSets = ArrayList<ARSet>()
        arSets.forEach {
            if(it.type == ARSet.Type.MARKER_SET){
                markerSets.add(it)
            }
        }
        return markerSets
    }

}

/*
 * Holds the AR viewer's input data and exposes LiveData for marker set loading and model load
 * events. Network lookups are delegated to an ARViewModelHelper chosen at runtime by class name.
 * setViewModelHelper must run before fetchARMarkerSetDetails or either download URL method.
 * setData must run before requireComponent or requireInputARModel, because both read lateinit
 * properties that throw when unset.
 */
package com.zoho.creator.ui.base.ar

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

class ARViewModel(private val applicationInstance: Application) : BaseViewModel(applicationInstance) {
private lateinit var viewModelHelper: ARViewModelHelper
/**
 * Tracks whether inputData was set, since callers cannot test the lateinit property without
 * risking the exception; isDataAvailable exposes it.
 */
private var isDataInitialized = false
    internal val modelLoadEvent = MutableLiveData<ViewModelEvent<Resource<String>>>();
    /**
     * Created lazily, so it exists only once first observed or posted to.
     */
    internal val markerModelLoadEvent by lazy { MutableLiveData<ViewModelEvent<Resource<String>>>() }
    internal var currentModel: ARModel? = null;
    val markerArSets by lazy { MutableLiveData<Resource<List<ARSet>>>() }
    lateinit var inputData : ARViewerInputData
        private set

    fun setData(arViewerInputData: ARViewerInputData) {
        inputData = arViewerInputData
        isDataInitialized = true;
    }

    fun requireComponent(): ZCComponent {
        return inputData.zcComponent;
    }

fun isDataAvailable () : Boolean{
    return isDataInitialized
}

internal fun setViewModelHelper(className: String) {
        // Instantiates the named class through its no-argument constructor and attaches this view
        // model to it.
        viewModelHelper = Class.forName(className).newInstance() as ARViewModelHelper;
        viewModelHelper.attachTo(this);
    }

    fun fetchARMarkerSetDetails(arSetIds: List<String>, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // Loading is posted first; executeAsync then runs the helper call and its success or
            // failure replaces it.
            markerArSets.postValue(Resource.loading(asyncProperties))
            applicationInstance.executeAsync(asyncProperties) {
                try {
                    val appSets = viewModelHelper.getARSetDetails(arSetIds)
                    markerArSets.postValue(Resource.success(appSets, asyncProperties))
                } catch (e: ZCException) {
                    // A ZCException is rewrapped with the localized generic error as its message,
                    // code 5 and the original message as the third argument; other exception types
                    // are not caught here.
                    val exception = ZCException(applicationInstance.resources.getString(R.string.commonerror_erroroccured),
                            5, e.message ?: "")
                    markerArSets.postValue(Resource.failure(
                            exception, asyncProperties))
                }
            }
        }
    }

    fun getMarkerDownloadUrl(arSetIds: List<String>): URLPair {
        return viewModelHelper.getMarkerDownloadUrl(arSetIds)
    }

    fun getModelDownloadUrl(arModel: ARModel): URLPair {
        // When the Stratus API is supported its URL is preferred, falling back to the regular
        // model URL if the helper returns null.
        return if (ZCBaseUtilKt.isStratusAPISupportedForAR()) {
            viewModelHelper.getStratusDownloadUrlForModel(arModel) ?: viewModelHelper.getModelDownloadUrl(arModel);
        } else {
            viewModelHelper.getModelDownloadUrl(arModel)
        }
    }

fun requireInputARModel(): ARModel {
    // Throws when the input data carries no ARModel, as with marker-scan input built by
    // startActivityForMarkerScan.
    return inputData.inputARModel!!;
}
}

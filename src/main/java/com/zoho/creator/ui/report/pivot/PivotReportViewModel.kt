/*
 * Holds a pivot report component and loads that report's URL in the background, publishing
 * loading, success or failure states through a LiveData. setData must be called with a component
 * before fetchPivotReportUrl, because the fetch reads the stored component with a non-null
 * assertion.
 */
package com.zoho.creator.ui.report.pivot

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.base.executeAsync

import kotlinx.coroutines.launch

class PivotReportViewModel(application: Application) : BaseViewModel(application) {

    var zcComponent: ZCComponent? = null
        private set
    /**
     * Records that setData has run, not that a component exists, since it is also set when null is
     * passed.
     */
    var isDataInitialized = false
        private set

    val pivotReportUrlLiveData = MutableLiveData<Resource<String>>()

    // Whether the report's first load has finished
    var isReportInitialLoadingCompleted = false

    fun setData(component: ZCComponent?) {
        this.zcComponent = component
        this.isDataInitialized = true
    }

    fun fetchPivotReportUrl(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // Loading is posted before the async work starts, so observers see it before any
            // result.
            pivotReportUrlLiveData.postValue(Resource.loading(asyncProperties))
            val currentAPContext = getApplication<android.app.Application>()
            executeAsync(currentAPContext, asyncProperties, null) {
                try {
                    val url = ZOHOCreatorReportUtil.getPivotReportURL(zcComponent!!)
                    // Every posted Resource carries the caller's asyncProperties, so observers can
                    // tie each state to its request.
                    pivotReportUrlLiveData.postValue(Resource.success(url, asyncProperties))
                } catch (e: ZCException) {
                    pivotReportUrlLiveData.postValue(Resource.failure(e, asyncProperties))
                }
            }
        }
    }
}

/*
 * Loads the application list and the components that still hold offline entries, grouped by string
 * key, inside a coroutine, then signals completion through requiredInfoUpdatedLiveData. Results
 * land in the public fields, so observers should read them only after the success value arrives.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync

import kotlinx.coroutines.launch

class OfflineEntriesViewModel(application: Application) : DashboardOptionBaseViewModel(application) {


    val requiredInfoUpdatedLiveData = MutableLiveData<Resource<Boolean>>()

    var componentsHashMap: HashMap<String, List<ZCComponent>>? = null
    var zcAppList: MutableList<ZCApplication>? = null


    fun fetchRequiredInfo(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // The network state is read once before the block, so both the database query and the
            // filter get the same value.
            val isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(getApplication())
            val result = executeAsync(getApplication(), asyncProperties, requiredInfoUpdatedLiveData) {
                zcAppList = fetchAppList(false)
                componentsHashMap = ZOHOCreator.recordDBHelper!!.getOfflinedComponentList(isNetworkAvailable)
                // This replaces the raw map with one that keeps only components that have offline
                // entries.
                componentsHashMap = filterComponentsHashMap(componentsHashMap!!, isNetworkAvailable)
                true
            }
            // The success value is posted only when the block returned true.
            if (result == true) {

                requiredInfoUpdatedLiveData.postValue(Resource.success(true, asyncProperties))
            }
        }
    }

    /**
     * For example, key A with counts [0, 2] keeps only the second component, and key B with [0] is
     * left out.
     */
    private fun filterComponentsHashMap(
        componentsHashMap: HashMap<String, List<ZCComponent>>,
        isNetworkAvailable: Boolean
    ): HashMap<String, List<ZCComponent>> {
        val filteredHashMap = HashMap<String,List<ZCComponent>>()

        componentsHashMap.keys.forEach { keyString ->
            val list = componentsHashMap[keyString]!!
            val filteredList = mutableListOf<ZCComponent>()
            list.forEach {
                if (it.offlineEntriesCount > 0) {
                    filteredList.add(it)
                }
            }

            if (filteredList.size > 0) {

                filteredHashMap[keyString] = filteredList
            }
        }
        return filteredHashMap
    }
}

/*
 * Loads the user's workspace list and changes which workspace is the user's default, reporting
 * each result through LiveData wrapped in Resource. fetchWorkSpaceList is the only place here that
 * fills currentDefaultWorkSpace, so it needs to run first; while that field is null,
 * setDefaultWorkSpace launches but posts nothing. Both methods run the framework call inside
 * executeAsync on viewModelScope, and each posts success itself only after a usable outcome.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

class DashboardOptionViewModel(application: Application) : BaseViewModel(application) {

    val workSpaceList = MutableLiveData<Resource<WorkSpaceInfo>>()
    var currentDefaultWorkSpace: ZCWorkSpace? = null
    val defaultWorkSpaceChangeLiveDataEvent = MutableLiveData<Resource<ZCWorkSpace>>()


    fun fetchWorkSpaceList() {
        // The same properties object goes to executeAsync and into the success Resource.
        val asyncProperties = asyncProperties { }
        viewModelScope.launch {
            val workSpaceInfo = executeAsync<WorkSpaceInfo>(getApplication(), asyncProperties, workSpaceList) {
                // Requires a signed-in user, because currentUser is asserted non-null.
                val zcUser = ZOHOCreator.currentUser!!
                ZOHOCreator.getWorkSpaceList(zcUser, false)
            }
            // On a null result, no success is posted and currentDefaultWorkSpace keeps its earlier
            // value.
            if (workSpaceInfo != null) {
                currentDefaultWorkSpace = workSpaceInfo.defaultWorkSpace
                workSpaceList.postValue(Resource.success(workSpaceInfo, asyncProperties))
            }
        }
    }

    fun setDefaultWorkSpace(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // Takes a snapshot of the current default; result is then replaced by whatever
            // executeAsync returns.
            var result = currentDefaultWorkSpace
            var isSuccess = false
            // Marks the current workspace as the user's default; the event is posted only when the server accepts it
            if (result != null) {
                result = executeAsync(getApplication(), asyncProperties, defaultWorkSpaceChangeLiveDataEvent) {
                    // result was checked non-null above. isSuccess is written inside the lambda
                    // and read after executeAsync returns.
                    isSuccess = ZOHOCreator.setDefaultWorkSpaceForUser(result!!)
                    result
                }
            }

            // The gate is the flag from the lambda, not the returned workspace, so a false reply
            // posts nothing even though result is non-null.
            if (isSuccess) {
                defaultWorkSpaceChangeLiveDataEvent.postValue(Resource.success(result, asyncProperties))
            }
        }
    }
}

/*
 * Loads the demo-user list for the app's current environment and switches the active demo user,
 * publishing each step as a loading, failure or success Resource on event LiveData. Both flows
 * start a coroutine in viewModelScope, emit loading, run the work through executeAsync, post a
 * failure from inside the block and return null, and emit success only for a non-null result. The
 * demo-user lists are cached per environment in zcApp.envdemoUsersListMap. Switching users also
 * rewrites the global ZOHOCreator section list and current component.
 */
package com.zoho.creator.ui.base.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.EventLiveData
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import kotlinx.coroutines.launch

class ZCAppViewModel(application: Application, val zcApp: ZCApplication) : BaseViewModel(application) {

    /**
     * Emits the reloaded sections after a demo-user switch.
     */
    val demoUserChangeRefreshNotifier = EventLiveData<Resource<List<ZCSection>>>()
    val demoUserListFetchNotifier = EventLiveData<Resource<Boolean>>()
    /**
     * Emits the previously open component when it can no longer be found in the sections reloaded
     * for the new demo user.
     */
    val componentNotFoundNotifier = EventLiveData<ZCComponent>()

    fun fetchDemoUserList() {
        val properties = asyncProperties(this) { }
        viewModelScope.launch {
            demoUserListFetchNotifier.value = Resource.loading(properties)
            val demoUserList: List<ZCDemoUser>? = executeAsync(getApplication(), properties, null) {
                try {
                    // Reuse the cached list for the current environment when available
                    if (zcApp.envdemoUsersListMap[zcApp.currentEnvironment] != null) {
                        return@executeAsync zcApp.envdemoUsersListMap[zcApp.currentEnvironment]
                    }
                    ZOHOCreator.getDemoUsersList(zcApp.appOwner!!, zcApp.appLinkName!!, zcApp.currentEnvironment)
                } catch (e: ZCException) {
                    e.printStackTrace()
                    // Returning null after posting the failure skips the success branch, so
                    // observers get failure without a later success.
                    demoUserListFetchNotifier.postValue(Resource.failure(e, properties))
                    null
                }
            }
            if (demoUserList != null) {
                // Stores a mutable copy under the current environment, so the next call for that
                // environment returns it from the cache.
                zcApp.envdemoUsersListMap[zcApp.currentEnvironment] = demoUserList.toMutableList()
                demoUserListFetchNotifier.value = Resource.success(true, properties)
            }
        }
    }

    fun changeUser(user: ZCDemoUser) {
        zcApp.currentDemoUser = user
        // The component is captured before the globals are cleared, so it can be looked up again
        // in the new section list.
        val component = ZOHOCreator.currentComponent
        // Clearing these means no stale section list or component stays set while the new user's
        // sections load.
        ZOHOCreator.currentSectionList = null
        ZOHOCreator.currentComponent = null
        val asyncProperties = asyncProperties(this) { }
        viewModelScope.launch {
            demoUserChangeRefreshNotifier.value = Resource.loading(asyncProperties)
            val sections = executeAsync(getApplication(), asyncProperties, null) {
                try {
                    val sectionList = ZOHOCreator.getSectionList(zcApp, ZCBaseUtil.isNetworkAvailable(getApplication()))
                    // Passes the previous component's link name, or null when no component was
                    // open.
                    ZCBaseUtilKt.checkAndAddComponentsIfRequired(zcApp, sectionList, component?.componentLinkName)
                    sectionList
                } catch (e: ZCException) {
                    e.printStackTrace()
                    demoUserChangeRefreshNotifier.postValue(Resource.failure(e, asyncProperties))
                    null
                }
            }
            if (sections != null) {
                ZOHOCreator.currentSectionList = sections
                component?.let {
                    ZOHOCreator.currentComponent =
                        ZCBaseUtil.getComponentFromSections(
                            sections,
                            zcApp.appOwner,
                            zcApp.appLinkName,
                            it.componentLinkName,
                            false,
                            zcApp
                        )
                    if (ZOHOCreator.currentComponent == null) {
                        componentNotFoundNotifier.value = it
                    }
                }
                // Success is emitted only after currentComponent has been re-resolved, so
                // observers see the updated global state.
                demoUserChangeRefreshNotifier.value = Resource.success(sections, asyncProperties)
            }
        }
    }

}

/*
 * Loads the user's recently visited components together with the application list on a background
 * task. When the device is offline, it narrows that list to the components stored offline. A
 * successful load copies the results into the view model's fields and posts a success resource, so
 * observers can redraw. performSearch then filters the loaded list by component, app or owner
 * name, or restores the full list when the query is blank, and posts through the same LiveData.
 * Search reads componentList, so it finds nothing until fetchRequiredInfo has succeeded.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.a.AccessedComponents
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import kotlinx.coroutines.launch

 class RecentlyVisitedComponentsViewModel(application: Application) : DashboardOptionBaseViewModel(application) {
    /**
     * List the screen shows: the full loaded list, the latest search result, or null when a search
     * matched nothing.
     */
    var componentListForUI: List<AccessedComponents>? = null
    var zcAppList: List<ZCApplication>? = null
    private var componentList: List<AccessedComponents>? = null
    var searchString: String? = null
    val requiredInfoUpdatedLiveData = MutableLiveData<Resource<Boolean>>()

    fun fetchRequiredInfo(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // Results are collected in locals so the fields change only after the whole async
            // block has finished successfully.
            var zcAppList: List<ZCApplication>? = null
            var componentList: List<AccessedComponents>? = null

            val isSuccess = executeAsync(
                getApplication(),
                asyncProperties,
                requiredInfoUpdatedLiveData
            ) {
                zcAppList = fetchAppList(false)
                componentList = MobileUtil.getRecentlyVisited(getApplication())
                // Without network only components stored offline can be opened
                if (!ZCBaseUtil.isNetworkAvailable(getApplication())) {
                    val recordDBHelper: ZCRecordsDBHelper? = ZOHOCreator.recordDBHelper
                    val storedcomponentsMap = recordDBHelper!!.getOfflinedComponentList(false)
                    componentList = filterAccessedComponentsList(componentList!!, storedcomponentsMap)
                }
                true
            }

            // Only a true result publishes the new lists; any other result leaves the previous
            // field values in place.
            if (isSuccess == true) {
                this@RecentlyVisitedComponentsViewModel.zcAppList = zcAppList
                this@RecentlyVisitedComponentsViewModel.componentList = componentList
                this@RecentlyVisitedComponentsViewModel.componentListForUI = componentList
                requiredInfoUpdatedLiveData.postValue(Resource.success(true, asyncProperties))
            }
        }
    }

    private fun filterAccessedComponentsList(
        accessedComponentsList: List<AccessedComponents>,
        storedcomponentsMap: HashMap<String, List<ZCComponent>>?
    ): List<AccessedComponents> {
        // Without an offline map nothing is filtered, so every recent component is kept.
        storedcomponentsMap ?: return accessedComponentsList
        val filterededComponents: MutableList<AccessedComponents> = mutableListOf()
        val offlineKey = storedcomponentsMap.keys
        // A recent component is kept, and flagged as stored offline, when a stored component has
        // the same owner, app link name and component link name.
        accessedComponentsList.forEach {
            for (key in offlineKey) {
                for (component in storedcomponentsMap[key]!!) {
                    if (component.appOwner == it.appOwner && component.appLinkName == it.appLinkName &&
                        component.componentLinkName == it.componentLinkName) {
                        it.isStoredOffline = true
                        filterededComponents.add(it)
                        break
                    }
                }
            }
        }
        return filterededComponents
    }

    fun performSearch(searchText: String, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            // Strip leading and trailing control characters
            searchString = searchText.trim { it < ' ' }
            // An empty query after trimming skips the search and restores the full loaded list.
            if (searchString!!.isNotEmpty()) {
                val searchedComponents = executeAsync(getApplication(), asyncProperties) {
                    getSearchedComponents(searchText)
                }
                // An empty match list is stored as null rather than as an empty list.
                componentListForUI = if (searchedComponents.isNullOrEmpty()) null else searchedComponents
            } else {
                componentListForUI = componentList
            }
            // Success is posted in both branches, so observers always redraw from
            // componentListForUI.
            requiredInfoUpdatedLiveData.postValue(Resource.success(true, asyncProperties))
        }
    }

    /**
     * Case-insensitive substring match against component name, app name or owner; for example
     * "sales" matches the app name "Sales CRM". The loaded order is kept, and the contains check
     * skips entries already added.
     */
    private fun getSearchedComponents(searchString: String): List<AccessedComponents> {
        val searchedComponents = mutableListOf<AccessedComponents>()
        componentList ?: return  searchedComponents
        componentList?.forEach {
            val componentName = it.componentName
            val appName = it.appName
            val appOwnerName = it.appOwner
            if (componentName.contains(searchString, true) || appName.contains(searchString, true) ||
                appOwnerName.contains(searchString, true)) {
                if (searchedComponents.contains(it).not()) {
                    searchedComponents.add(it)
                }
            }
        }
        return searchedComponents
    }
}

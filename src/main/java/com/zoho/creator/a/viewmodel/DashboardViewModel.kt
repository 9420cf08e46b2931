/*
 * Holds the dashboard's application list and turns it into what the screen shows. A fetch loads
 * workspaces and applications, either cached or from the network, and puts pending gallery
 * installs at the front of the list. The result goes through the same steps each time: drop apps
 * that cannot run offline when there is no network, index cached components, rebuild the filter
 * choices, filter, search, and publish to LiveData. Filter choice and search text are kept between
 * calls, so setFilter and performSearch re-derive the visible list from the stored lists without
 * fetching again. An installation-monitor callback, registered at construction and removed in
 * onCleared, refreshes the list when background gallery installs finish.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.content.Context
import android.util.SparseArray

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.bookings.a.R
import com.zoho.creator.a.AppInstallationMonitor
import com.zoho.creator.a.CachedComponent
import com.zoho.creator.a.CompanyLogoDownloadManager
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCGalleryApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

/**
 * Extends BaseViewModel, whose async helpers take this view model through asyncProperties and run
 * work inside viewModelScope.
 */
class DashboardViewModel(
    private val applicationInstance: Application
) : BaseViewModel(applicationInstance) {

    /**
     * Must hold a user before any fetch starts, because fetchApplicationList dereferences it with
     * a non-null assertion.
     */
    val zohoUser = MutableLiveData<ZOHOUser>()
    val workSpaceListLiveData: MutableLiveData<MutableList<ZCWorkSpace>> = MutableLiveData()
    val dashboardAppList: MutableLiveData<MutableList<ZCApplication>> = MutableLiveData()
    /**
     * Filter ids offered to the UI; populateFilters clears and refills the same list object, then
     * posts it.
     */
    val zcApplicationFilters: MutableLiveData<MutableList<Int>> = MutableLiveData()

    /**
     * Cleared on every list rebuild; populateFilters reads it to decide whether workspace filter 5
     * can stay selected.
     */
    val listOfWorkSpaceMapInApplications = linkedMapOf<String, String>()
    var currentSectionList: MutableList<ZCSection> = arrayListOf()
        private set

    /**
     * Events are wrapped in ViewModelEvent so that each toast or result is delivered as a one-off
     * notification.
     */
    val toastMessage = MutableLiveData<ViewModelEvent<String>>()
    val appFilterModifiedEvent = MutableLiveData<ViewModelEvent<Boolean>>()
    val sectionListLoaded = MutableLiveData<ViewModelEvent<Resource<ZCApplication>>>()
    val installAppLiveData = MutableLiveData<ViewModelEvent<Resource<ZCGalleryApplication>>>()
    val isActionsAreDisabled = MutableLiveData(false)

    /**
     * Full unfiltered list from the last fetch, including pending gallery installs; every filter
     * and search starts from it.
     */
    private var internalApplicationList: MutableList<ZCApplication> = mutableListOf()
    /**
     * internalApplicationList after the current filter id is applied; performSearch searches this
     * list, not the full one.
     */
    private var filteredApplicationList: MutableList<ZCApplication> = mutableListOf()
    /**
     * Reused buffer for search results, cleared at the start of every search, so the list that was
     * returned last time changes on the next search.
     */
    private var tempSearchedApplicationList: MutableList<ZCApplication> = arrayListOf()
    /**
     * Cached components grouped by the filter id their application falls under, so that search can
     * look only at the components of the active filter.
     */
    private val cachedComponentsHashMap: HashMap<Int, MutableList<CachedComponent>> = hashMapOf()

    var currentWorkSpace: ZCWorkSpace? = null
    var defaultWorkspace: ZCWorkSpace? = null
    /**
     * Defaults to 1 and is overwritten from shared preferences in the first init block.
     */
    var currentAppsFilterId: Int = 1
    /**
     * Only meaningful when currentAppsFilterId is 5; setFilter sets it to null for every other
     * filter.
     */
    var currentAppsFilteredWorkSpaceId: String? = null
        private set
    /**
     * Records whether the last published list was limited to offline-capable apps;
     * toggleOnlineAndOfflineAppListIfRequired compares against it.
     */
    private var isOfflineApplicationLoaded = false
    var isOfflineSectionListLoaded = false
        private set
    var isInitialLoadingDone: Boolean = false
    var isInitialAppListRefreshed: Boolean = false
    var isNotificationAccessed: Boolean = false
        private set
    var searchString: String? = null
        private set

    init {
        // The preference file and key names must match the ones setFilter writes, or the saved
        // filter is lost on restart.
        val filterPreferences =
            applicationInstance.getSharedPreferences("FilterForZCApplicationsInDashBoard", Context.MODE_PRIVATE)

        // A filter restored here that no longer fits the apps is replaced with the first available
        // one by populateFilters on the next rebuild.
        currentAppsFilterId = filterPreferences.getInt("currentAppsFilterId", 1)

        currentAppsFilteredWorkSpaceId =
            filterPreferences.getString("currentAppsWorkSpaceIdForWorkSpaceFilter", null)
    }

    /**
     * Property initializers and init blocks run in source order, so this manager is created after
     * the saved filter is restored and before the monitor callback is registered.
     */
    private val companyLogoDownloadManager = CompanyLogoDownloadManager.getInstance(applicationInstance)

    init {
        setListenerForApplicationInstallationMonitor()
    }

    private fun setListenerForApplicationInstallationMonitor() {
        // Replaces any callback set earlier, so only the most recently created dashboard view
        // model receives install events; onCleared sets it back to null.
        AppInstallationMonitor.getAppInstallationMonitorInstance(true).setAppInstallationCallback(
            object : AppInstallationMonitor.AppInstallationCallback {
                override fun onErrorOccurred() {
                    // After an installation error the whole list is fetched again from the
                    // network, so no stale placeholder entry remains on screen.
                    refreshAppList(isFetchFromCache = false)
                }

                private fun refreshAppList(isFetchFromCache: Boolean) {
                    // The empty block means a refresh started by the monitor has no
                    // caller-specific completion handling.
                    val asyncProperties = asyncProperties(this@DashboardViewModel) { }
                    // Passing a null workspace means fetchApplicationList uses the default
                    // workspace from the fetched workspace info.
                    fetchApplicationList(
                        null,
                        asyncProperties,
                        isFetchFromCache,
                    )
                }

                override fun onSuccess(taskIdList: MutableList<String>) {
                    // This overload gets only task ids, so the new application list has to be
                    // fetched again.
                    refreshAppList(isFetchFromCache = false)
                }

                override fun onSuccess(
                    taskIdList: MutableList<String>,
                    zcApplicationList: MutableList<ZCApplication>,
                ) {
                    // This overload already carries the full new list, so it is used directly and
                    // no fetch is needed.
                    applicationInstance.resources
                        .getString(R.string.creatordashboard_galleryinstall_message_installedsuccessfully)
                        .also {
                            toastMessage.postValue(
                                ViewModelEvent(it)
                            )
                        }
                    // Offline flags are set before the list is stored, so later offline filtering
                    // can see them.
                    updateOfflineVariables(zcApplicationList)
                    this@DashboardViewModel.internalApplicationList = zcApplicationList
                    // Uses the list as given without offline filtering, unlike
                    // loadApplicationList.
                    updateNewApplicationList(currentWorkSpace, zcApplicationList)
                }

                override fun onNetworkFailed() {
                    applicationInstance.resources.getString(R.string.commonerror_nonetwork)
                        .also {
                            toastMessage.postValue(
                                ViewModelEvent(it)
                            )
                        }
                }

            }
        )
    }

    /**
     * True before the first successful fetch, and also after a fetch that returned no
     * applications.
     */
    fun isAppListEmpty() = internalApplicationList.isEmpty()

    fun fetchApplicationListFromCacheIfAvailable(
        zcWorkSpace: ZCWorkSpace?,
        asyncProperties: AsyncProperties
    ) {
        // Cache-first entry point; the network variant differs only in the flag it passes through.
        fetchApplicationList(zcWorkSpace, asyncProperties, true)
    }

    fun fetchApplicationListFromNetwork(
        zcWorkSpace: ZCWorkSpace?,
        asyncProperties: AsyncProperties
    ) {
        fetchApplicationList(zcWorkSpace, asyncProperties, false)
    }

    private fun fetchApplicationList(
        zcWorkSpace: ZCWorkSpace?,
        asyncProperties: AsyncProperties,
        isFetchFromCache: Boolean
    ) {
        // Captured outside the coroutine so the async block can swap it for the resolved
        // workspace, which is then read after the block to set currentWorkSpace.
        var currentWorkSpaceInfo: ZCWorkSpace? = zcWorkSpace
        viewModelScope.launch {
            var workSpaceInfo: WorkSpaceInfo? = null
            // Nothing after this call changes unless the block produces a list; a null result
            // leaves all view-model state as it was.
            val newApplicationList = executeAsync(
                applicationInstance,
                asyncProperties
            ) {
                // Fetch workspace info
                workSpaceInfo = getWorkSpaceInfo(zohoUser.value!!, isFetchFromCache)

                // A workspace id of "-1" is resolved by its name through the workspace repository;
                // any other id is used as passed.
                if (zcWorkSpace != null && currentWorkSpaceInfo?.workSpaceId == "-1") {
                    currentWorkSpaceInfo = ZOHOCreator.getWorkSpaceRepository().getWorkSpaceUsingName(
                        zcWorkSpace.name
                    )
                }

                // Null entries from the framework list are dropped before the list is changed in
                // place.
                val applicationList = ZOHOCreator.getApplicationList(
                    currentWorkSpaceInfo,
                    isFetchFromCache
                ).filterNotNull().toMutableList()
                // Offline flags are set on the fetched apps before the gallery placeholders are
                // added, so the placeholders never get the flag from this step.
                updateOfflineVariables(applicationList)

                val loginName: String = zohoUser.value?.loginName ?: ""
                val galleryapps: MutableList<ZCApplication> =
                    getGalleryApplicationList(loginName, applicationList)
                // Pending gallery installs are put at index 0, so they show first in every filter
                // that keeps them.
                applicationList.addAll(0, galleryapps)
                applicationList
            }
            if (newApplicationList != null) {
                // Company logos are downloaded only when workspace info was loaded in this fetch.
                if (workSpaceInfo != null) {
                    companyLogoDownloadManager.startForAllOrg()
                }
                // Keeps the previous default workspace when this fetch returned none.
                defaultWorkspace = workSpaceInfo?.defaultWorkSpace ?: defaultWorkspace
                // An explicitly requested or resolved workspace wins; otherwise the default
                // workspace from the fetched info is used, and this can be null.
                currentWorkSpace = currentWorkSpaceInfo ?: workSpaceInfo?.defaultWorkSpace
                internalApplicationList = newApplicationList
                workSpaceListLiveData.postValue(workSpaceInfo?.workSpaceList?.toMutableList())

                // With no network, loadApplicationList(true) keeps only apps whose
                // isOfflineSupported flag is set.
                loadApplicationList(!ZCBaseUtil.isNetworkAvailable(applicationInstance))
            }
        }
    }

    private suspend fun getWorkSpaceInfo(user: ZOHOUser, isFetchFromCache: Boolean): WorkSpaceInfo? {
        // The repository's cached info is used only when a cached fetch is asked for and a
        // workspace list has already been published once; otherwise the user-based list call is
        // made.
        return if (isFetchFromCache && workSpaceListLiveData.value != null) {
            ZOHOCreator.getWorkSpaceRepository().getWorkSpaceInfo(isFetchFromCache)
        } else {
            ZOHOCreator.getWorkSpaceList(user, isFetchFromCache)
        }
    }

    /**
     * Marks each app whose owner/link-name key appears among the offline entries from the records
     * database; the database helper must be set, or the non-null assertion throws.
     */
    private fun updateOfflineVariables(applicationList: List<ZCApplication>) {
        val offlinedApplicationList: SparseArray<String> = ZOHOCreator.recordDBHelper!!.getOfflinedApplicationList()
        for (zcApplication: ZCApplication in applicationList) {
            // For example, owner "owner1" and link name "app1" give the key "owner1_SPLIT_app1".
            val appThatRequiresOffline = zcApplication.appOwner + "_SPLIT_" + zcApplication.appLinkName
            val size: Int = offlinedApplicationList.size()
            for (i: Int in 0 until size) {
                val value: String? = offlinedApplicationList.get(i)
                if (value == appThatRequiresOffline) {
                    zcApplication.isOfflineSupported = true
                    // One match is enough, so the scan of the offline entries stops here.
                    break
                }
            }
        }
    }

    /**
     * The rebuild pipeline; its order matters because each step reads state set by the step before
     * it.
     */
    private fun updateNewApplicationList(
        currentWorkSpace: ZCWorkSpace?,
        applicationList: List<ZCApplication>
    ) {
        // The component index is rebuilt first so the search below can match apps by their cached
        // components.
        initializeCachedComponentsHashMapFromDB(applicationList)
        // Must run before populateFilters, which decides whether filter 5 can stay selected by
        // checking the map this call resets.
        populateWorkSpaceListFromApplications(currentWorkSpace, applicationList)
        // May change currentAppsFilterId, so it has to run before the filtering on the next line.
        populateFilters(applicationList)
        filteredApplicationList =
            getFilteredApplicationList(applicationList, currentAppsFilterId, currentAppsFilteredWorkSpaceId)

        // Perform search and update UI
        val searchedAppList: MutableList<ZCApplication> =
            performSearchAndGetApplicationList(filteredApplicationList, searchString)
        updateDashboardAppList(searchedAppList)
        // Posted after the list is updated so observers see the new filter state together with the
        // new list.
        appFilterModifiedEvent.postValue(ViewModelEvent(true))
    }

    private fun updateDashboardAppList(list: MutableList<ZCApplication>?) {
        // Uses setValue, which requires the main thread; the coroutine paths resume on
        // viewModelScope's main dispatcher before calling this.
        this.dashboardAppList.value = list
    }

    /**
     * The parameter shadows the field of the same name, so the field is set explicitly through
     * this.
     */
    private fun loadApplicationList(isOfflineApplicationLoaded: Boolean) {
        this.isOfflineApplicationLoaded = isOfflineApplicationLoaded
        val offlineappList: MutableList<ZCApplication> = arrayListOf()
        for (zcApplication: ZCApplication in this.internalApplicationList) {
            // In online mode every app passes; in offline mode only apps marked by
            // updateOfflineVariables pass.
            if (!isOfflineApplicationLoaded || zcApplication.isOfflineSupported) {
                offlineappList.add(zcApplication)
            }
        }
        this.updateNewApplicationList(currentWorkSpace, offlineappList)
    }

    fun toggleOnlineAndOfflineAppListIfRequired(isOffline: Boolean) {
        // Does nothing when the requested mode is already shown, which avoids rebuilding on
        // repeated connectivity callbacks.
        if (isOfflineApplicationLoaded == isOffline) {
            return
        }
        // Skipped until a list has been published at least once, so a connectivity change before
        // the first fetch does not build an empty dashboard.
        dashboardAppList.value?.let {
            loadApplicationList(isOffline)
        }
    }

    fun setFilter(currentAppsFilterId: Int, currentAppsFilteredWorkSpaceId : String?) {
        this.currentAppsFilterId = currentAppsFilterId
        val filterForDashboard = applicationInstance.getSharedPreferences(
            "FilterForZCApplicationsInDashBoard",
            Context.MODE_PRIVATE
        )
        val updatedfilterForDashboard = filterForDashboard.edit()
        updatedfilterForDashboard.putInt("currentAppsFilterId", this.currentAppsFilterId)
        // Only filter 5 stores a workspace id; for any other filter the saved id is removed, so a
        // stale workspace is not restored later.
        if (this.currentAppsFilterId == 5) {
            updatedfilterForDashboard.putString(
                "currentAppsWorkSpaceIdForWorkSpaceFilter",
                currentAppsFilteredWorkSpaceId
            )
            this.currentAppsFilteredWorkSpaceId = currentAppsFilteredWorkSpaceId
        } else {
            updatedfilterForDashboard.remove("currentAppsWorkSpaceIdForWorkSpaceFilter")
            this.currentAppsFilteredWorkSpaceId = null
        }
        // apply() writes to disk in the background; the in-memory fields above are already
        // updated, so the view model does not wait for the write.
        updatedfilterForDashboard.apply()

        // Filters the full internal list again; the current search string is not applied to this
        // result.
        this.filteredApplicationList =
            this.getFilteredApplicationList(
                internalApplicationList,
                this.currentAppsFilterId,
                currentAppsFilteredWorkSpaceId
            )

        this.updateDashboardAppList(this.filteredApplicationList)
    }

    fun performSearch(searchString: String?) {
        // Two empty values (null or "") count as equal, so clearing an already empty search does
        // not republish; the same text entered again also returns early.
        if (this.searchString.isNullOrEmpty() && searchString.isNullOrEmpty() || searchString == this.searchString) {
            return
        }
        this.searchString = searchString

        // Searches the filtered list, so the results always stay inside the active filter.
        this.updateDashboardAppList(
            this.performSearchAndGetApplicationList(
                this.filteredApplicationList,
                searchString
            )
        )
    }

    // Gallery app install
    fun installGalleryApp(toInstallZCApp: ZCGalleryApplication, asyncProperties: AsyncProperties) {
        // Read once before launching, so the install request, the database row and the placeholder
        // app all use the same login name.
        val loginName: String = zohoUser.value?.loginName ?: ""

        viewModelScope.launch {
            executeAsync(applicationInstance, asyncProperties) {
                // The response map is checked for an "ERROR" entry first; a task id is used only
                // when there is no non-empty error.
                val installAppInfo: Map<String, String> = ZOHOCreator.installGalleryApp(
                    loginName,
                    toInstallZCApp.appLinkName!!
                )
                val error: String? = installAppInfo["ERROR"]
                if (error != null && error.isNotEmpty()) {
                    toInstallZCApp.errorMessage = error
                } else if (installAppInfo["TASK_ID"] != null) {
                    toInstallZCApp.installationTaskId = installAppInfo["TASK_ID"]
                    // The pending install is stored so that getGalleryApplicationList can show it
                    // again after a restart and check whether it has finished.
                    val recordDBHelper: ZCRecordsDBHelper = ZOHOCreator.recordDBHelper!!
                    recordDBHelper.insertPendingGalleryAppInstallationInfo(
                        toInstallZCApp.installationTaskId!!,
                        loginName,
                        toInstallZCApp.appLinkName!!,
                        toInstallZCApp.appName ?: "",
                        toInstallZCApp.themeColor,
                        toInstallZCApp.appIconText ?: "",
                    )
                }
            }

            // The outcome is decided from the task id stored on the gallery app; without a task id
            // the install is reported as a failure.
            if (toInstallZCApp.installationTaskId != null) {
                // Builds a placeholder entry so the app being installed appears right away, before
                // the monitor reports it as done.
                val installingApplication = ZCApplication(
                    loginName,
                    toInstallZCApp.appName,
                    toInstallZCApp.appLinkName,
                    false,
                    null
                ).also {
                    it.installationTaskId = toInstallZCApp.installationTaskId
                    // Category 1 puts the placeholder under the same filters as the user's own
                    // category-1 apps.
                    it.appCategory = 1
                    it.appIconType = 1
                    it.appIconText = toInstallZCApp.appIconText
                    it.appIconBgColor = toInstallZCApp.appIconBgColor
                    it.appIconForegroundColor = toInstallZCApp.appIconForegroundColor
                    it.themeColor = toInstallZCApp.themeColor
                }

                // Added at the front, which matches where fetchApplicationList puts pending
                // installs.
                internalApplicationList.add(0, installingApplication)
                // Registers the placeholder with the monitor, which adds it only if its task id is
                // not already tracked.
                addZCApplicationToAppInstallationMontior(installingApplication)
                // Unlike setFilter, this path filters, searches, and then publishes, so the
                // current search text is kept.
                this@DashboardViewModel.filteredApplicationList =
                    this@DashboardViewModel.getFilteredApplicationList(
                        this@DashboardViewModel.internalApplicationList,
                        this@DashboardViewModel.currentAppsFilterId,
                        this@DashboardViewModel.currentAppsFilteredWorkSpaceId
                    )
                val searchedAppList: MutableList<ZCApplication> = performSearchAndGetApplicationList(
                    filteredApplicationList,
                    searchString
                )
                updateDashboardAppList(searchedAppList)
                installAppLiveData.postValue(ViewModelEvent(Resource.success(toInstallZCApp, asyncProperties)))
            } else {
                // Falls back to a generic error string when the server returned no error message.
                val message: String = toInstallZCApp.errorMessage
                    ?: applicationInstance.resources.getString(R.string.commonerror_erroroccured)

                // The failure carries error code 2 together with the caller's asyncProperties so
                // that the observer can match it to its request.
                installAppLiveData.postValue(ViewModelEvent(Resource.failure(ZCException(message, 2), asyncProperties)))
            }
        }
    }

    private fun addZCApplicationToAppInstallationMontior(zcApplication: ZCApplication?) {
        // Unlike the constructor, this passes false when getting the monitor instance.
        AppInstallationMonitor.getAppInstallationMonitorInstance(false)
            .addZCApplicationIfTaskIdNotExists(zcApplication)
    }

    /**
     * Does nothing without a database helper, so the previous index stays as it was.
     */
    private fun initializeCachedComponentsHashMapFromDB(applicationList: List<ZCApplication>) {
        val recordDBHelper: ZCRecordsDBHelper? = ZOHOCreator.recordDBHelper
        if (recordDBHelper != null) {
            // Cleared only once the helper exists, so each rebuild starts from an empty index.
            cachedComponentsHashMap.clear()
            @Suppress("UNCHECKED_CAST")
            for (componentInfo: CachedComponent in recordDBHelper.getComponentsInfoListFromComponetsTable() as List<CachedComponent>) {
                for (zcApplication: ZCApplication in applicationList) {
                    if (zcApplication.applicationID == componentInfo.applicationID) {
                        // Filter id under which the component of this application is cached
                        val filterId: Int = if (zcApplication.appCategory == 1) {
                            if (isC6UI()) {
                                if (zcApplication.isAppOwner) 6 else -1
                            } else {
                                2
                            }
                        } else if (zcApplication.appCategory == 2 || zcApplication.appCategory == 3) {
                            // Category 3, any app under the C6 UI, and category-2 apps without a
                            // shared group name all map to 3; only group-shared category-2 apps
                            // outside the C6 UI map to 4.
                            if (isC6UI() || zcApplication.appSharedGroupName == null || zcApplication.appCategory == 3) {
                                3
                            } else if (zcApplication.appSharedGroupName != null) {
                                4
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        if (filterId != -1) {
                            // Creates the list for a filter id the first time a component for it
                            // is found, then appends to it after that.
                            val componentList: MutableList<CachedComponent>? = cachedComponentsHashMap[filterId]
                            if (componentList == null) {
                                val newComponentList: ArrayList<CachedComponent> = arrayListOf()
                                newComponentList.add(componentInfo)
                                cachedComponentsHashMap[filterId] = newComponentList
                            } else {
                                componentList.add(componentInfo)
                            }
                        }
                        // Stops at the first matching app so that a component is never indexed
                        // twice.
                        break
                    }
                }
            }
        }
    }

    private fun populateFilters(applicationList: List<ZCApplication>) {
        // Reuses the list object already held by the LiveData, so observers holding it see it
        // cleared and refilled.
        val filters: MutableList<Int> = zcApplicationFilters.value ?: arrayListOf()
        filters.clear()
        var hasMyApps = false
        var hasSharedApps = false
        var hasGroupSharedApps = false
        var hasOwnedApps = false
        for (zcApplication: ZCApplication in applicationList) {
            // The checks for categories are exclusive, but ownership is tracked separately, so one
            // app can set two flags.
            if (zcApplication.appCategory == 1) {
                hasMyApps = true
            } else if (zcApplication.appCategory == 2 && zcApplication.appSharedGroupName == null
                || zcApplication.appCategory == 3
            ) {
                hasSharedApps = true
            } else if (zcApplication.appSharedGroupName != null) {
                hasGroupSharedApps = true
            }
            if (zcApplication.isAppOwner) {
                hasOwnedApps = true
            }
            // Stops scanning once every flag is set, because later apps cannot add another filter.
            if (hasMyApps && hasSharedApps && hasGroupSharedApps && hasOwnedApps) {
                break
            }
        }
        // Under the C6 UI ownership decides filter 6 and filter 2 is never offered; outside it,
        // category-1 apps give filter 2.
        if (isC6UI()) {
            if (hasOwnedApps) {
                filters.add(6)
            }
        } else if (hasMyApps) {
            filters.add(2)
        }
        if (hasSharedApps) {
            filters.add(3)
        }
        // Filter 4 is offered only outside the C6 UI.
        if (hasGroupSharedApps && !isC6UI()) {
            filters.add(4)
        }
        // Filter 1 is put first unless exactly one other filter exists; for example [2] stays [2],
        // [2, 3] becomes [1, 2, 3], and an empty list becomes [1], so filters[0] below always
        // exists.
        if (filters.size != 1) {
            filters.add(0, 1)
        }
        // A saved workspace filter stays selected only while the workspace map has entries; any
        // other saved id must be one of the offered filters.
        if (currentAppsFilterId == 5) {
            if (listOfWorkSpaceMapInApplications.isEmpty()) {
                currentAppsFilterId = filters[0]
            }
        } else if (!filters.contains(currentAppsFilterId)) {
            currentAppsFilterId = filters[0]
        }
        zcApplicationFilters.postValue(filters)
    }

    private fun populateWorkSpaceListFromApplications(
        currentWorkSpace: ZCWorkSpace?,
        applicationList: List<ZCApplication>
    ) {
        listOfWorkSpaceMapInApplications.clear()
    }

    private fun getFilteredApplicationList(
        applicationList: List<ZCApplication>,
        filterId: Int,
        workSpaceId: String?
    ): MutableList<ZCApplication> {
        // Read once per call, so a connectivity change during the loop does not mix online and
        // offline rules.
        val isNetworkAvailable: Boolean = ZCBaseUtil.isNetworkAvailable(applicationInstance)
        val filteredList: MutableList<ZCApplication> = arrayListOf()
        for (zcApplication: ZCApplication in applicationList) {
            // Offline, only apps marked offline-capable are considered, whatever the filter.
            if (isNetworkAvailable || zcApplication.isOfflineSupported) {
                // Filter 1 keeps one entry per application id, except that an id of "-1" is never
                // treated as a duplicate.
                if (filterId == 1) {
                    var isAlreadyAdded = false
                    for (index: Int in filteredList.indices) {
                        val addedApplication: ZCApplication = filteredList[index]
                        if (zcApplication.applicationID == addedApplication.applicationID
                            && addedApplication.applicationID != "-1"
                        ) {
                            // When a category-3 entry follows a category-2 entry with the same id,
                            // the category-3 entry is inserted in front of it and both are kept;
                            // any other duplicate is dropped.
                            if (addedApplication.appCategory == 2 && zcApplication.appCategory == 3) {
                                filteredList.add(index, zcApplication)
                            }
                            isAlreadyAdded = true
                            break
                        }
                    }
                    if (!isAlreadyAdded) {
                        filteredList.add(zcApplication)
                    }
                    // Filter 1 is fully handled above, so the checks for the other filter ids are
                    // skipped.
                    continue
                }
                if (filterId == 2 && zcApplication.appCategory == 1) {
                    filteredList.add(zcApplication)
                } else if (filterId == 3) {
                    // Filter 3 takes category-2 apps with no group name, every category-2 app
                    // under the C6 UI, and every category-3 app, matching the indexing rule for
                    // cached components.
                    if (zcApplication.appCategory == 2 && (zcApplication.appSharedGroupName == null || isC6UI())) {
                        filteredList.add(zcApplication)
                    } else if (zcApplication.appCategory == 3) {
                        filteredList.add(zcApplication)
                    }
                } else if (filterId == 4 && zcApplication.appCategory == 2 && zcApplication.appSharedGroupName != null) {
                    filteredList.add(zcApplication)
                } else if (filterId == 5 && zcApplication.workspaceId == workSpaceId) {
                    filteredList.add(zcApplication)
                } else if (filterId == 6 && zcApplication.isAppOwner) {
                    filteredList.add(zcApplication)
                }
            }
        }
        return filteredList
    }

    /**
     * Returns the input list itself when the search is empty; otherwise it returns the reused
     * buffer field.
     */
    private fun performSearchAndGetApplicationList(
        applicationList: MutableList<ZCApplication>,
        searchString: String?
    ): MutableList<ZCApplication> {
        this.tempSearchedApplicationList.clear()
        if (searchString != null && searchString.isNotEmpty()) {
            val tempSearchedApplicationList: MutableList<ZCApplication> = this.tempSearchedApplicationList
            val notMatchedApplicationList: MutableList<ZCApplication> = arrayListOf()
            // Lower-cases the text and splits it on single spaces; every word must be found for a
            // match, so "sales tracker" matches an app named "Sales Order Tracker".
            val searchWords: Array<String> = searchString.lowercase().split(" ").toTypedArray()
            for (zcApplication: ZCApplication in applicationList) {
                var isMatched = true
                for (searchWord: String in searchWords) {
                    // A word may match either the app name or the owner name; both must be
                    // non-null, or the assertions throw.
                    if (!zcApplication.appName!!.lowercase().contains(searchWord)
                        && !zcApplication.appOwner!!.lowercase().contains(searchWord)
                    ) {
                        isMatched = false
                        break
                    }
                }
                if (isMatched) {
                    tempSearchedApplicationList.add(zcApplication)
                } else {
                    notMatchedApplicationList.add(zcApplication)
                }
            }
            // Applications not matched by name may still match by their cached components
            if (currentAppsFilterId == 1) {
                for (filterId: Int in cachedComponentsHashMap.keys) {
                    searchAndAddFromCachedComponentsInfo(
                        tempSearchedApplicationList,
                        searchWords,
                        notMatchedApplicationList,
                        cachedComponentsHashMap[filterId]
                    )
                }
            } else {
                searchAndAddFromCachedComponentsInfo(
                    tempSearchedApplicationList,
                    searchWords,
                    notMatchedApplicationList,
                    cachedComponentsHashMap[currentAppsFilterId]
                )
            }
            // Name and owner matches come first in the result, followed by apps that matched only
            // through a component.
            return tempSearchedApplicationList
        }
        return applicationList
    }

    private fun searchAndAddFromCachedComponentsInfo(
        searchedApplicationList: MutableList<ZCApplication>,
        searchWords: Array<String>,
        notMatchedApplicationList: List<ZCApplication>,
        componentsInfoList: List<CachedComponent>?
    ) {
        // A filter with no cached components adds nothing.
        if (componentsInfoList == null) {
            return
        }
        // Only apps that did not match by name are checked here, so no app is added twice by this
        // pass.
        for (zcApplication: ZCApplication in notMatchedApplicationList) {
            for (componentInfo: CachedComponent in componentsInfoList) {
                if (zcApplication.applicationID == componentInfo.applicationID) {
                    var isMatched = true
                    for (searchWord: String in searchWords) {
                        // All search words must appear in the component's display name or its link
                        // name, in the same way as the app-name check.
                        if (!componentInfo.componentName.lowercase().contains(searchWord)
                            && !componentInfo.componentLinkName.lowercase().contains(searchWord)
                        ) {
                            isMatched = false
                            break
                        }
                    }
                    if (isMatched) {
                        searchedApplicationList.add(zcApplication)
                        // One matching component is enough to add the app, so the remaining
                        // components are skipped.
                        break
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the callback so the monitor stops calling into a view model that has been
        // cleared.
        AppInstallationMonitor.getAppInstallationMonitorInstance(false).setAppInstallationCallback(null)
    }

    fun getDefaultWorkSpace(): ZCWorkSpace? {
        // Reads the repository each time and does not return the defaultWorkspace field.
        return ZOHOCreator.getWorkSpaceRepository().getDefaultWorkSpace()
    }

    private fun isC6UI(): Boolean {
        val isC6WorkSpace: Boolean? = currentWorkSpace?.isC6WorkSpace
        // The current workspace's own flag wins; otherwise the user's account flag is used, and
        // false when neither is known.
        return isC6WorkSpace ?: (ZOHOCreator.getZohoUser(false)?.isC6Account ?: false)
    }

    companion object {
        /**
         * Checks the stored pending gallery installs against the server and returns those that are
         * still pending, which become placeholder entries in the app list.
         */
        private suspend fun getGalleryApplicationList(
            loginName: String,
            applicationList: List<ZCApplication>
        ): MutableList<ZCApplication> {
            val recordDBHelper: ZCRecordsDBHelper =
                ZOHOCreator.recordDBHelper!!
            @Suppress("UNCHECKED_CAST")
            var pendingApplications =
                recordDBHelper.getPendingGalleryAppsInstallationInfo().toMutableList()
            if (pendingApplications == null) {
                return arrayListOf()
            } else {
                var installedTaskId: MutableList<String>? = null
                var i = 0
                // An index loop is used because entries are removed while iterating.
                while (i < pendingApplications.size) {
                    val pendingApplication: ZCApplication = pendingApplications[i]
                    val taskId: String = pendingApplication.installationTaskId!!
                    val result: Map<String, String> =
                        ZOHOCreator.getGalleryAppInstalledAppLinkName(loginName, taskId)
                    val appLinkName = result["APP_LINK_NAME"]
                    // A returned link name finishes the install only when a category-1 app with
                    // that link name is already in the fetched list; otherwise the task stays
                    // pending.
                    if (appLinkName != null && appLinkName.isNotEmpty()) {
                        for (zcApplication: ZCApplication in applicationList) {
                            if (zcApplication.appCategory == 1 && zcApplication.appLinkName == appLinkName) {
                                pendingApplications.remove(pendingApplication)
                                if (installedTaskId == null) {
                                    installedTaskId = ArrayList()
                                }

                                installedTaskId.add(taskId)
                                // Removing an entry shifts the later ones left, so the index is
                                // stepped back to cancel the increment below and not skip the next
                                // entry.
                                i--
                                break
                            }
                        }
                    } else {
                        val error = result["ERROR"]
                        // An error reply also ends the pending state, so a failed install is not
                        // checked again.
                        if (error != null && error.isNotEmpty()) {
                            pendingApplications.remove(pendingApplication)
                            if (installedTaskId == null) {
                                installedTaskId = ArrayList()
                            }

                            installedTaskId.add(taskId)
                            i--
                        }
                    }

                    i++
                }

                if (installedTaskId != null) {
                    // All finished or failed task ids are removed from the database in one call,
                    // and only if there is at least one.
                    recordDBHelper.removePendingGalleryAppsInstallationInfo(installedTaskId)
                }

                return pendingApplications
            }
        }
    }
}

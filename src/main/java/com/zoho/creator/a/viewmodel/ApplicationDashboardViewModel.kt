/*
 * Holds the state of an application dashboard screen and loads its section list. The list comes
 * either from one handed in at setup or from a coroutine download, and the result is posted to
 * LiveData. initWithDetails must run before any download, because fetchSectionListSync
 * dereferences zcApp with !!. Both load paths end in processSectionListAndSendToUI, which stores
 * the list, resolves a pending initial component by link name and posts the sections. Load status
 * goes to initialLoadLiveData or a caller-supplied LiveData, while offline entry details and
 * notification counts are read through separate paths.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.sectionlist.ErrorData
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class ApplicationDashboardViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Filled by updateOfflineEntry from ApplicationDashboardUtil; singleComponentReference is
     * mutable and starts as null.
     */
    class OfflineEntryDataModel(val recordsCount: Int, val isFailedEntries: Boolean) {
        var singleComponentReference : ZCComponent ?= null
    }

    val initialLoadLiveData = MutableLiveData<Resource<Boolean>>()
    val sectionList = MutableLiveData<List<ZCSection>>()
    val offlineDataModelLiveData = MutableLiveData<OfflineEntryDataModel?>()

    /**
     * Open so subclasses can override it; this class leaves it false.
     */
    open val disableOfflineToggle = false

    var zcApp: ZCApplication?=null
    var pendingErrorCall : ErrorData?=null
    var pendingLoadComponentCall : ZCComponent?=null
    /**
     * Changed only by initWithDetails and by the link-name resolution in
     * processSectionListAndSendToUI.
     */
    var toLoadInitialComponent : ZCComponent?=null
        private set
    var isViewModelInitialized = false
        private set

    var loadedComponentReference:ZCComponent?=null

    var zohoUser : ZOHOUser? = null
    var shouldNavigateToFirstComponentBeforeExit = false
    var isInitialComponentLoaded = false

    var isOtherSectionAdded = false
        private set
    var isSingleCreatorWorkApp = false

    /**
     * When non-null, loadInitialSectionList skips the network; every processed list overwrites it,
     * so later loads reuse the last list seen.
     */
    private var initialSectionList: List<ZCSection>? = null
    var isSectionListFetchedFromOffline = false

    var searchString: String? = null

    var notificationCountViewModel: NotificationCountViewModel? = null

    init {
        initZohoUser()
    }

    /**
     * On any exception the error is logged and zohoUser stays null.
     */
    private fun initZohoUser() {
        try {
            zohoUser = ZOHOCreator.getZohoUser(false)
        } catch (exc: java.lang.Exception) {
            Log.e("SectionList View Model",exc.message?:"")
        }
    }

    fun initWithDetails(zcApp: ZCApplication?, initialSectionList: List<ZCSection>? = null, toLoadInitialComponent: ZCComponent? = null) {
        // Only a non-null zcApp locks initialization, so a call made with a null app can be
        // repeated, yet isViewModelInitialized still becomes true.
        if (this.zcApp != null) {
            // We should initialize the view model only once.
            return
        }
        this.zcApp = zcApp
        this.toLoadInitialComponent = toLoadInitialComponent
        // A null argument keeps any list stored earlier.
        if (initialSectionList != null) {
            this.initialSectionList = initialSectionList
        }
        isViewModelInitialized = true
    }

    /**
     * isInitiallyLoaded is passed on as the isNetworkAvailable argument of the download; with a
     * stored list, success is posted before the sections are processed, on the caller's thread.
     */
    open fun loadInitialSectionList(isInitiallyLoaded: Boolean = false) {
        val asyncProperties = asyncProperties { }
        if (initialSectionList != null) {
            initialLoadLiveData.postValue(Resource.success(true, asyncProperties))
            // Passes the current offline flag, so that flag is left as it was.
            processSectionListAndSendToUI(initialSectionList!!, isSectionListFetchedFromOffline)
        } else {
            downloadSectionListFromNetwork(isInitiallyLoaded, initialLoadLiveData, asyncProperties)
        }
    }

    fun reLoadInitialSectionList(initialSectionList: List<ZCSection>?) {
        // Passing null forces the next load to download from the network.
        this.initialSectionList = initialSectionList
        loadInitialSectionList()
    }

    private fun processSectionListAndSendToUI(initialSectionList: List<ZCSection>,
                                              isSectionListFetchedFromOffline: Boolean): List<ZCSection> {
        this.initialSectionList = initialSectionList
        // An UNKNOWN type carries only a link name and query string; it is looked up in the new
        // list, and if the match is still UNKNOWN the initial component is dropped.
        if (toLoadInitialComponent?.type == ZCComponentType.UNKNOWN) {
            val componentLinkName = toLoadInitialComponent!!.componentLinkName
            toLoadInitialComponent = ApplicationDashboardUtil.getComponentFromLinkName(initialSectionList, componentLinkName, toLoadInitialComponent!!.queryString)
            if (toLoadInitialComponent?.type == ZCComponentType.UNKNOWN) {
                toLoadInitialComponent = null // Unknown component class
            }
        }
        // With a settings section present, the list is posted unchanged and the offline flag is
        // not updated; otherwise empty sections are removed from a copy.
        isOtherSectionAdded = ApplicationDashboardUtil.isSettingsSectionAdded(initialSectionList)
        if (isOtherSectionAdded) {
            sectionList.postValue(initialSectionList)
        } else {
            val mutableComponentList: MutableList<ZCSection> = initialSectionList.toMutableList()
            ApplicationDashboardUtil.removeEmptySection(mutableComponentList)
            this.isSectionListFetchedFromOffline = isSectionListFetchedFromOffline
            sectionList.postValue(mutableComponentList)
        }
        // Returns the unfiltered input list, not the posted copy.
        return initialSectionList
    }

    fun fetchSectionList(isNetworkAvailable: Boolean, asyncProperties: AsyncProperties? = null,
                         liveData: MutableLiveData<Resource<Boolean>>? = null): MutableLiveData<Resource<Boolean>> {
        val asyncProperties = asyncProperties ?: asyncProperties { }
        val data = liveData ?: MutableLiveData()
        downloadSectionListFromNetwork(isNetworkAvailable, data, asyncProperties)
        return data
    }

    private fun downloadSectionListFromNetwork(
        isNetworkAvailable: Boolean,
        data: MutableLiveData<Resource<Boolean>>,
        asyncProperties: AsyncProperties
    ) {
        // Success is posted only when the block returns exactly true. It returns true whenever
        // fetchSectionListSync finishes, even when the intercept hook aborted it.
        viewModelScope.launch {
            val executionResult = executeAsync(getApplication(), asyncProperties, data) {
                fetchSectionListSync(isNetworkAvailable)
                return@executeAsync true
            }
            if (executionResult == true) {
                data.postValue(Resource.success(executionResult, asyncProperties))
            }
        }
    }

    internal suspend fun fetchSectionListSync(isNetworkAvailable: Boolean): List<ZCSection>? {
        // Runs on Dispatchers.Default; an aborting hook returns null without posting any sections.
        // A fetch made without network marks the list as fetched offline.
        return withContext(Dispatchers.Default) {
            if (interceptSectionListFetch()) {
                return@withContext null
            }
            val sectionList = ApplicationDashboardUtil.getSectionListForUser(getApplication(), zcApp!!, isNetworkAvailable)
            val accumulatedSections = processSectionListAndSendToUI(sectionList, !isNetworkAvailable)
            return@withContext accumulatedSections
        }
    }

    /**
     * Hook called before the section list is downloaded in [fetchSectionListSync].
     *
     * Returns `true` if the section list load should be aborted.
     */
    protected open suspend fun interceptSectionListFetch(): Boolean {
        return false
    }

    fun onOpeningComponent(zcComponent: ZCComponent, isInitiallyLoaded: Boolean) {
        ZOHOCreator.currentComponent = zcComponent

        if(isInitiallyLoaded)
            loadedComponentReference = zcComponent

        // Settings and global search components are never recorded as accessed components; the
        // global current component is set for all types.
        if (zcComponent.type !== ZCComponentType.SETTINGS && zcComponent.type !== ZCComponentType.GLOBAL_SEARCH) {
            MobileUtil.insertAccessedComponents(getApplication(),zcApp?.appName,zcApp?.currentEnvironment,zcApp?.currentDemoUser?.id,zcComponent)
        }
    }

    fun setInitiallyLoaded(isInitiallyLoaded: Boolean) {

    }

    fun updateOfflineEntry() {
        val asyncProperties = asyncProperties { }
        viewModelScope.launch {
           val dataModel = executeAsync(getApplication(), asyncProperties) { ApplicationDashboardUtil.getOfflineEntriesDetails(getApplication()) }
           // viewModelScope runs on the main dispatcher, so assigning value directly is allowed
           // here.
           offlineDataModelLiveData.value = dataModel
        }
    }

    fun getNotificationCount():Int? {
       // Null when no notification view model is attached or no count has loaded yet.
       return notificationCountViewModel?.notificationCountLiveData?.value?.data
    }
}

/*
 * Backs the offline setup screens. It loads the user's applications together with the ones already
 * stored offline, then loads the sections of one chosen application and marks which of its
 * components are stored or still syncing. Sync results then move components between three shared
 * LiveData collections: the in-progress key set, the unsupported map and the offline application
 * list. All three use the key built by getUniqueKeyForComponent. fetchApplicationList has to
 * finish before fetchSectionList, because component flags are taken from offlineApplicationList.
 * Most updates change a collection in place and then set it on its LiveData again so that
 * observers are notified.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.a.OfflineSetupComponentListFragment
import com.zoho.creator.a.OfflineSyncingUtil
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCBaseUtilKt.filterOnlyProductionApplicationList
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

class OfflineSetupViewModel(internal val applicationInstance: Application) :
    BaseViewModel(applicationInstance) {

    /**
     * Stored in unSupportedComponentList, one per component key, when markAsCompleted finds no
     * offline copy for a component after sync.
     */
    class UnSupportedComponentInfo(e: Exception?) {}

    /**
     * Posted to errorInfo by markAsCompleted when the sync exception is a ZCException, carrying
     * its type as the code.
     */
    class ErrorInfo(val componentDisplayName: String?, val errorCode: Int?)

    companion object {
        /**
         * Builds the key from the component's own owner, app link name and component link name, so
         * it matches keys built from the separate strings.
         */
        fun getUniqueKeyForComponent(component: ZCComponent): String {
            return getUniqueKeyForComponent(
                component.appOwner,
                component.appLinkName,
                component.componentLinkName
            )
        }

        fun getUniqueKeyForComponent(
            appOwnerName: String,
            appLinkName: String,
            componentLinkName: String
        ): String {
            // Joins the three parts with "@zc-sep@", so owner "a", app "b" and component "c" give
            // "a@zc-sep@b@zc-sep@c". clearUnSupportedComponents depends on this layout when it
            // matches by prefix.
            return appOwnerName + "@zc-sep@" + appLinkName + "@zc-sep@" + componentLinkName
        }
    }

    /**
     * Passed to executeAsync as its target and set to a success Resource once the fetch returns a
     * list.
     */
    val applicationList: MutableLiveData<Resource<MutableList<ZCApplication>>> =
        MutableLiveData<Resource<MutableList<ZCApplication>>>()
    /**
     * Applications that have stored components, each one carrying its offlineComponentList. It is
     * null until fetchApplicationList succeeds, and the lookups below then find nothing.
     */
    val offlineApplicationList = MutableLiveData<MutableList<ZCApplication>?>()
    /**
     * Keys of components whose sync has started but has not yet been completed or cancelled.
     */
    val offlineInProgressList = MutableLiveData<MutableSet<String>>()
    val unSupportedComponentList =
        MutableLiveData<HashMap<String, UnSupportedComponentInfo>>()
    /**
     * Holds the last query passed to searchAndGetApplicationList, set even when that call returns
     * null.
     */
    var appListSearchString: String = ""
        private set
    val sectionList = MutableLiveData<Resource<MutableList<ZCSection>>>()
    /**
     * The application whose sections were last requested. Completion and removal events update
     * sectionList only when they belong to this application.
     */
    private var application: ZCApplication? = null
    var componentListSearchString: String = ""
        private set
    val errorInfo: MutableLiveData<ErrorInfo> = MutableLiveData<ErrorInfo>()

    /**
     * Linear search by owner and link name. Returns null when the offline list is not loaded or
     * has no match.
     */
    internal fun getOfflineApplicationObj(
        appOwnerName: String,
        appLinkName: String
    ): ZCApplication? {
        val currentOfflineApplications = offlineApplicationList.value
        if (currentOfflineApplications != null) {
            for (zcApplication in currentOfflineApplications) {
                if (zcApplication.appOwner == appOwnerName && zcApplication.appLinkName == appLinkName) {
                    return zcApplication
                }
            }
        }
        return null
    }

    /**
     * Edits the list in place and returns the same list. It drops hidden sections and sections
     * with all components hidden, keeps only list reports and forms, then drops any section left
     * empty. For example, a section holding a page and a form keeps only the form.
     */
    private fun filterSectionList(cache: MutableList<ZCSection>): MutableList<ZCSection> {
        val sectionItr = cache.iterator()
        while (sectionItr.hasNext()) {
            val section = sectionItr.next()
            if (section.isAllComponentsHidden || section.isHidden) {
                sectionItr.remove()
                continue
            }
            val componentItr = section.componentsWithSameInstance.iterator()
            while (componentItr.hasNext()) {
                val comp = componentItr.next()
                if (!comp.isListReportComponent && comp.type != ZCComponentType.FORM) {
                    componentItr.remove()
                }
            }
            if (section.componentsWithSameInstance.isEmpty()) {
                sectionItr.remove()
            }
        }
        return cache
    }

    /**
     * Runs after offline flags have been applied. It drops hidden or empty sections and removes
     * components flagged hidden. The empty check happens before hidden components are removed, so
     * a section emptied by this pass stays in the list.
     */
    private fun filterUnNecessaryComponents(cache: MutableList<ZCSection>): MutableList<ZCSection> {
        val sectionItr = cache.listIterator()
        while (sectionItr.hasNext()) {
            val section = sectionItr.next()
            if (section.isHidden || section.isAllComponentsHidden) {
                sectionItr.remove()
            } else if (!section.componentsWithSameInstance.isEmpty()) {
                val componentItr = section.componentsWithSameInstance.listIterator()
                while (componentItr.hasNext()) {
                    if (componentItr.next().isComponentHidden) {
                        componentItr.remove()
                    }
                }
            } else {
                sectionItr.remove()
            }
        }
        return cache
    }

    /**
     * Runs inside viewModelScope. The executeAsync block fetches the applications and, as a side
     * effect, reads the offline applications into tempOfflineApplicationList. The two lists are
     * set only when the block returns a non-null list.
     */
    fun fetchApplicationList(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            var tempOfflineApplicationList: MutableList<ZCApplication>? = null
            val fetchedApplicationList =
                applicationInstance.executeAsync<MutableList<ZCApplication>>(
                    asyncProperties,
                    applicationList
                ) {
                    // Portal and individual app builds use only the current application. Other
                    // builds fetch the full application list and drop null entries.
                    val applicationList = if (ZCBaseUtil.isCustomerPortalApp(applicationInstance) ||
                        ZCBaseUtil.isIndividualMobileCreatorApp(applicationInstance)) {
                        mutableListOf<ZCApplication>(ZOHOCreator.currentApplication!!)
                    } else {
                        ZOHOCreator.getApplicationList(true).filterNotNull().toMutableList()
                    }
                    ZCBaseUtilKt.filterOnlyProductionApplicationList(applicationList)
                    val zcRecordsDBHelper = ZOHOCreator.recordDBHelper!!
                    // Read into a local declared outside the block so it can be posted together
                    // with the fetched list after executeAsync returns.
                    tempOfflineApplicationList =
                        zcRecordsDBHelper.getOfflineApplicationListWithComponents("", "").toMutableList()

                    // update theme colors for offline application objects
                    tempOfflineApplicationList?.let { offlineApps ->
                        for (offlineApp in offlineApps) {
                            // Offline entries come from local storage, so each one takes its
                            // current colors from the matching fresh application by owner and link
                            // name. Entries with no match keep their stored colors.
                            val freshApp = applicationList.find {
                                it.appOwner == offlineApp.appOwner &&
                                        it.appLinkName == offlineApp.appLinkName
                            }
                            if (freshApp != null) {
                                offlineApp.appIconBgColor = freshApp.appIconBgColor
                                offlineApp.appIconForegroundColor = freshApp.appIconForegroundColor
                                offlineApp.themeColor = freshApp.themeColor
                            }
                        }
                    }

                    applicationList
                }
            // Both lists are posted only on success. postValue delivers them on the main thread,
            // so the update is not immediate.
            if (fetchedApplicationList != null) {
                applicationList.postValue(
                    Resource.success(
                        fetchedApplicationList, asyncProperties
                    )
                )
                offlineApplicationList.postValue(tempOfflineApplicationList)
            }
        }
    }

    /**
     * Remembers the chosen application, then loads its sections, passing whether a network is
     * available. It keeps only forms and reports, copies stored flags from the matching offline
     * entry, collects in-progress keys and removes hidden components.
     */
    fun fetchSectionList(zcApplication: ZCApplication, asyncProperties: AsyncProperties) {
        // Created outside the coroutine block so the keys collected inside executeAsync can be
        // merged afterwards.
        val inProgressList = LinkedHashSet<String>()
        application = zcApplication
        viewModelScope.launch {
            val fetchedSectionList =
                applicationInstance.executeAsync<MutableList<ZCSection>>(
                    asyncProperties,
                    sectionList
                ) {
                    val isNetworkAvailable =
                        ZCBaseUtil.isNetworkAvailable(applicationInstance)
                    val componentsList = ZOHOCreator.getSelectedApplicationDetails(
                        zcApplication,
                        isNetworkAvailable
                    ).toMutableList()
                    // filterSectionList returns its argument, so filterComponentList and
                    // componentsList are the same list. The offline loop below therefore scans the
                    // already filtered sections.
                    val filterComponentList = filterSectionList(componentsList)
                    val appOwner = zcApplication.appOwner!!
                    val appLinkName = zcApplication.appLinkName!!
                    val offlineApp = getOfflineApplicationObj(appOwner, appLinkName)

                    offlineApp?.let { offline ->
                        for (offlineComponent in offline.offlineComponentList!!) {
                            offlineLoop@ for (section in componentsList) {
                                for (zcComp in section.componentsWithSameInstance) {
                                    if (zcComp.componentLinkName == offlineComponent.componentLinkName) {
                                        zcComp.isStoredInOffline = offlineComponent.isStoredInOffline
                                        if (offlineComponent.syncStatus == 1) {
                                            inProgressList.add(getUniqueKeyForComponent(zcComp))
                                        }
                                        break@offlineLoop
                                    }
                                }
                            }
                        }
                    }
                    // Its return value becomes the block's result and the value posted to
                    // sectionList.
                    filterUnNecessaryComponents(filterComponentList)
                }

            // Merge the in-progress keys found in the offline store with the existing ones.
            val tempList = offlineInProgressList.value
            // Keys are merged into the existing set in place, or the new set is used when none
            // exists yet. This runs even when the fetch failed, in which case inProgressList may
            // be empty.
            tempList?.addAll(inProgressList)
            offlineInProgressList.value = tempList ?: inProgressList

            if (fetchedSectionList != null) {
                sectionList.postValue(
                    Resource.success(
                        fetchedSectionList, asyncProperties
                    )
                )
            }
        }
    }

    /**
     * Splits the lowercased query on single spaces. An application is kept when every term appears
     * in its name or in its owner. For example, "sales jo" keeps an app named "Sales CRM" owned by
     * "john". An empty query returns a copy of the input, and a null input returns null.
     */
    fun searchAndGetApplicationList(
        searchString: String,
        toBeFilteredList: MutableList<ZCApplication>?
    ): MutableList<ZCApplication>? {
        appListSearchString = searchString

        if (toBeFilteredList == null) {
            return null
        }
        val filteredList = ArrayList<ZCApplication>()

        if (searchString.length == 0) {
            filteredList.addAll(toBeFilteredList)
            return filteredList
        }

        val searchKeyLowerCase = searchString.lowercase()
        val SPACE_STRING = " "
        val filterArray = searchKeyLowerCase.split(SPACE_STRING).toTypedArray()
        for (selectedAppObj in toBeFilteredList) {
            // status serves both as the index of the current term and, when set to -1, as the
            // marker that a term did not match.
            var status: Int = 0
            while (status < filterArray.size) {
                val lowerCaseComponentName =
                    selectedAppObj.appName!!.lowercase()
                if (!lowerCaseComponentName.contains(filterArray[status])) {
                    val appName =
                        selectedAppObj.appOwner!!.lowercase()
                    if (!appName.contains(filterArray[status])) {
                        status = -1
                        break
                    }
                }
                status++
            }
            if (status != -1) {
                filteredList.add(selectedAppObj)
            }
        }
        return filteredList
    }

    /**
     * Matches every space-separated term against the component name only. Sections with no
     * matching component are left out. Kept sections are wrapped together with their matching
     * components, and the section objects themselves are not copied.
     */
    fun searchAndGetComponentList(
        searchString: String,
        filterList: MutableList<ZCSection>?
    ): MutableList<OfflineSetupComponentListFragment.SearchableSectionList>? {
        componentListSearchString = searchString

        if (filterList == null) {
            return null
        }
        val filteredSectionList = ArrayList<OfflineSetupComponentListFragment.SearchableSectionList>()
        val searchKeyLowerCase = searchString.lowercase()
        val SPACE_STRING = " "
        val filterArray =
            searchKeyLowerCase.split(SPACE_STRING).toTypedArray()
        for (section in filterList) {
            val componentsToDisplayList = ArrayList<ZCComponent>()
            val componentList: MutableList<ZCComponent> =
                section.componentsWithSameInstance
            for (zcComp in componentList) {
                // With an empty query, len stays 0, so every component of every non-empty section
                // is kept.
                val ifSearchValuePresent: Boolean = searchString.length > 0
                var len = 0
                if (ifSearchValuePresent) {
                    while (len < filterArray.size) {
                        if (!zcComp.componentName.lowercase().contains(filterArray[len])) {
                            len = -1
                            break
                        }
                        len++
                    }
                }
                if (len != -1) {
                    componentsToDisplayList.add(zcComp)
                }
            }
            if (!componentsToDisplayList.isEmpty()) {
                filteredSectionList.add(
                    OfflineSetupComponentListFragment.SearchableSectionList(
                        section,
                        componentsToDisplayList
                    )
                )
            }
        }
        return filteredSectionList
    }

    /**
     * Exact match on owner, app link name and component link name. Returns null for a null list or
     * when nothing matches.
     */
    private fun getComponentFromSection(
        sectionList: MutableList<ZCSection>?,
        appOwnerCurrent: String?,
        appLinkName: String?,
        componentLinkName: String?
    ): ZCComponent? {
        if (sectionList == null) {
            return null
        }
        for (section in sectionList) {
            for (component in section.componentsWithSameInstance) {
                if (component.appOwner == appOwnerCurrent && component.appLinkName == appLinkName && component.componentLinkName == componentLinkName) {
                    return component
                }
            }
        }
        return null
    }

    /**
     * Deletes the stored data first, then applies the same removal in memory. If the application
     * has no offline entry, only the delete happens.
     */
    fun removeFromOffline(zcApp: ZCApplication, zcComp: ZCComponent) {
        OfflineSyncingUtil.deleteStoredComponent(zcApp, zcComp)

        val offlineApp = getOfflineApplicationObj(zcApp.appOwner!!, zcApp.appLinkName!!)
            ?: return

        val offlineCompList: MutableList<ZCComponent>? = offlineApp.offlineComponentList
        val compIT = offlineCompList?.iterator() ?: return
        while (compIT.hasNext()) {
            // Removes every entry with this link name, not only the first.
            if (compIT.next().componentLinkName == zcComp.componentLinkName) {
                compIT.remove()
            }
        }

        // When the last component is gone, the application leaves the offline list. The list is
        // set again either way so that observers see the edit.
        if (offlineApp.offlineComponentList!!.isEmpty()) {
            // remove from the in-memory application list
            val appList = offlineApplicationList.value
            appList?.remove(offlineApp)
        }

        // update the offlineApplicationList reference
        offlineApplicationList.value = offlineApplicationList.value

        // sync isStoredInOffline on in-memory component if this app is currently displayed
        if (application != null) {
            // Only the flag on the shown component changes here. sectionList is not set again, so
            // its observers are not notified.
            if (application!!.appOwner == zcApp.appOwner && application!!.appLinkName == zcApp.appLinkName) {
                val sectionListTemp = sectionList.value?.data
                val component = getComponentFromSection(
                    sectionListTemp,
                    zcApp.appOwner!!,
                    zcApp.appLinkName!!,
                    zcComp.componentLinkName
                )
                component?.isStoredInOffline = false
            }
        }
    }

    /**
     * Finds the application in the fetched applicationList. markAsCompleted uses it to give a
     * newly created offline entry its theme colors.
     */
    private fun getOriginalApplicationInstance(
        appOwnerName: String,
        appLinkName: String
    ): ZCApplication? {
        val appList = applicationList.value?.data
        if (appList != null) {
            for (zcApplication in appList) {
                if (zcApplication.appOwner == appOwnerName &&
                    zcApplication.appLinkName == appLinkName
                ) {
                    return zcApplication
                }
            }
        }
        return null
    }

    /**
     * Removes the component's key and sets the same map again to notify observers. If the map was
     * never created, nothing happens.
     */
    private fun removeFromUnSupportedList(
        appOwnerName: String,
        appLinkName: String,
        componentLinkName: String
    ) {
        val unSupportedList = unSupportedComponentList.value
        if (unSupportedList != null) {
            unSupportedList.remove(
                getUniqueKeyForComponent(
                    appOwnerName,
                    appLinkName,
                    componentLinkName
                )
            )
            unSupportedComponentList.value = unSupportedList
        }
    }

    /**
     * Adds one key per component and creates the set on first use. Duplicate keys are ignored by
     * the set. Setting value must happen on the main thread.
     */
    fun addToInProgressList(componentList: List<ZCComponent>?) {
        if (componentList == null) {
            return
        }
        var updatedList = offlineInProgressList.value
        if (updatedList == null) {
            updatedList = LinkedHashSet<String>()
        }
        for (component in componentList) {
            updatedList.add(getUniqueKeyForComponent(component))
        }
        offlineInProgressList.value = updatedList
    }

    /**
     * Single-component form of the method above, with the same lazy creation and notification.
     */
    fun addToInProgressList(zcComp: ZCComponent) {
        var updatedList = offlineInProgressList.value
        if (updatedList == null) {
            updatedList = LinkedHashSet<String>()
        }
        updatedList.add(getUniqueKeyForComponent(zcComp))
        offlineInProgressList.value = updatedList
    }

    /**
     * Removes the key. If no set exists yet, an empty one is created and published.
     */
    private fun removeFromInProgressList(application: ZCApplication, componentLinkName: String) {
        var updatedList = offlineInProgressList.value
        if (updatedList == null) {
            updatedList = LinkedHashSet<String>()
        }
        updatedList.remove(
            getUniqueKeyForComponent(
                application.appOwner!!,
                application.appLinkName!!,
                componentLinkName
            )
        )
        offlineInProgressList.value = updatedList

    }

    /**
     * Cancelling only drops the in-progress key. Stored data and unsupported entries are left
     * unchanged.
     */
    fun markAsCancelled(paramApp: ZCApplication, paramComp: ZCComponent) {
        removeFromInProgressList(paramApp, paramComp.componentLinkName)
    }

    /**
     * Handles the end of one component's sync. It clears the component's in-progress and
     * unsupported entries, then looks up the offline copy. With no copy, the component is recorded
     * as unsupported. With a copy, the shown section component and the offline application list
     * are refreshed. A ZCException is always reported through errorInfo, whichever branch runs.
     */
    fun markAsCompleted(
        zcApp: ZCApplication,
        componentLinkName: String,
        componentDisplayName: String,
        componentType: ZCComponentType,
        e: Exception?
    ) {
        val appOwnerName = zcApp.appOwner!!
        val appLinkName = zcApp.appLinkName!!

        removeFromInProgressList(zcApp, componentLinkName)
        removeFromUnSupportedList(appOwnerName, appLinkName, componentLinkName)

        // Built only from the given parts so that the offline copy can be looked up.
        val zcComponent = ZCComponent(
            zcApp,
            componentType,
            componentDisplayName,
            componentLinkName,
            -1
        )
        val offlineComp = OfflineSyncingUtil.getOfflineComponentForComponent(zcComponent)

        // A missing offline copy is what marks a component as unsupported, whether or not an
        // exception was passed.
        if (offlineComp == null) {
            var updatedList = unSupportedComponentList.value
            if (updatedList == null) {
                updatedList = HashMap<String, UnSupportedComponentInfo>()
            }
            val unSupportedComponentInfo = UnSupportedComponentInfo(e)
            updatedList[getUniqueKeyForComponent(
                appOwnerName,
                appLinkName,
                componentLinkName
            )] = unSupportedComponentInfo
            unSupportedComponentList.value = updatedList
        } else {
            // Only the section list on screen is refreshed, and only when it belongs to this
            // application.
            if (application != null && application!!.appOwner == appOwnerName &&
                application!!.appLinkName == appLinkName
            ) {
                val sectionListTemp = sectionList.value?.data
                val component = getComponentFromSection(
                    sectionListTemp, appOwnerName, appLinkName, componentLinkName
                )
                if (component != null) {
                    component.isStoredInOffline = offlineComp.isStoredInOffline
                }
                if (component != null) {
                    component.lastSyncedTime = offlineComp.lastSyncedTime
                }
                if (component != null) {
                    component.syncStatus = offlineComp.syncStatus
                }
                // Set again so that observers redraw the changed component.
                sectionList.value = sectionList.value
            }

            var offlineApp = getOfflineApplicationObj(appOwnerName, appLinkName)
            if (offlineApp == null) {
                // Created when the application had no stored components before this sync.
                offlineApp = ZCApplication(
                    appOwnerName, appLinkName,
                    appLinkName, false, null
                )

                // set theme colors from original application instance
                val originalApp = getOriginalApplicationInstance(
                    appOwnerName, appLinkName
                )
                if (originalApp != null) {
                    offlineApp.themeColor = originalApp.themeColor
                    offlineApp.appIconBgColor = originalApp.appIconBgColor
                    offlineApp.appIconForegroundColor = originalApp.appIconForegroundColor
                }

                // Added only when offlineApplicationList already holds a list. If it is null, the
                // new entry is not kept.
                offlineApplicationList.value?.add(
                    offlineApp
                )
            }

            val offlineCompList = offlineApp.offlineComponentList
            var isCompPresent = false
            // Updates every entry with the same link name. The copy is appended only when none
            // matched, so a repeated completion does not add a duplicate.
            if (offlineCompList != null) {
                for (offlinecomp in offlineCompList) {
                    if (offlinecomp.componentLinkName == offlineComp.componentLinkName) {
                        offlinecomp.isStoredInOffline = offlineComp.isStoredInOffline
                        offlinecomp.lastSyncedTime = offlineComp.lastSyncedTime
                        offlinecomp.syncStatus = offlineComp.syncStatus
                        isCompPresent = true
                    }
                }
            }
            if (!isCompPresent) {
                offlineApp.addOfflineComponent(offlineComp)
            }
            offlineApplicationList.value = offlineApplicationList.value
        }

        // Only ZCException failures reach errorInfo. Other exceptions are kept only inside an
        // unsupported entry.
        if (e != null && e is ZCException) {
            errorInfo.value = ErrorInfo(componentDisplayName, e.type)
        }
    }

    /**
     * Removes all unsupported keys of one application. The prefix ends with "@", so for app "app"
     * the prefix "o@zc-sep@app@" matches "o@zc-sep@app@zc-sep@x" but not "o@zc-sep@app2@zc-sep@x".
     * The map is not set again, so observers are not notified.
     */
    fun clearUnSupportedComponents(zcApp: ZCApplication) {
        val unSupportedList = unSupportedComponentList.value ?: return

        // clear based on app unique identifier
        val appIdentifierPrefix = zcApp.appOwner + "@zc-sep@" +
                zcApp.appLinkName + "@"
        val iterator = unSupportedList.entries.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next().key
            if (key.startsWith(appIdentifierPrefix)) {
                iterator.remove()
            }
        }
    }

    /**
     * Forgets the chosen application and its sections so that later sync events no longer touch
     * them. The component search is reset, while appListSearchString is kept.
     */
    fun clearOldApplicationDetails() {
        application = null
        sectionList.value = null
        componentListSearchString = ""
    }
}

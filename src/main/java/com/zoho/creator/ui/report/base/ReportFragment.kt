/*
 * Decides whether a report comes from offline storage, the report cache or the network, fetches
 * the report, then puts a type-specific report fragment in this fragment's place in the parent
 * FragmentManager. onCreate reads launch-intent extras and the record DB helper to set the offline
 * flags and mark the component, then initializes the activity-scoped RecordsCountViewModel.
 * onCreateView picks a container helper and custom properties, then either loads a list fragment
 * at once or calls fetchAndLoadReport. That method runs getReportNew in a coroutine, retries
 * without the cache if the cached fetch fails, and hands the resolved type and report to
 * loadReportFragment, which builds the child's arguments and state. onCreate must run before
 * onCreateView, because zcComponent and recordsCountViewModel are set there.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCPivotReport
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.report.base.container.ReportFragmentEmbedContainerUIBuilderHelperImpl
import com.zoho.creator.ui.report.base.container.ReportFragmentToActivityContainerUIBuilderHelperImpl
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface
import com.zoho.creator.ui.report.base.interfaces.KanbanReportInterface
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface
import com.zoho.creator.ui.report.base.interfaces.MapReportInterface
import com.zoho.creator.ui.report.base.interfaces.PivotReportInterface
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

import kotlinx.coroutines.launch

open class ReportFragment : ReportBaseFragment<ReportCustomProperties>(), CoroutineTaskInvoker {
    /**
     * Null only when neither componentToLoad nor ZOHOCreator.currentComponent is set; onCreate
     * then returns early and onCreateView shows just the bare fetch layout.
     */
    private var zcComponent: ZCComponent? = null
    /**
     * Set when the launching intent's FROM extra equals "MAP"; onCreateView then skips the fetch
     * and loads a list fragment with the report it already has.
     */
    private var isForceListView: Boolean = false
    private lateinit var fragmentView: View
    /**
     * Created lazily in onCreateView and kept afterwards, because of the elvis assignment there,
     * so a recreated view reuses the same helper.
     */
    private var fragmentContainerUIBuilderImpl: ReportFragmentContainerUIBuilderHelper<ReportCustomProperties>? = null

    /**
     * True when the intent carries ISCACHED, FROM_SAVE_OFFLINE or the files-download notification
     * flag; it gates the saved-table lookup and is passed on to the child fragment.
     */
    private var isOfflineViewCanLoad: Boolean = false
    /**
     * When true, both the report fetch and the record-count fetch run without the network.
     */
    internal var isUserViewingOfflineView: Boolean = false
    /**
     * May be cleared again in fetchAndLoadReport; its final value feeds the
     * IS_FETCHED_VIEW_FROM_CACHE argument.
     */
    internal var shouldFetchFromReportCache: Boolean = false

    /**
     * Obtained from the activity's ViewModelProvider, so every fragment in the same activity
     * shares one instance.
     */
    private lateinit var recordsCountViewModel: RecordsCountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var isFromNotification = false
        if (mActivity?.intent != null) {
            isFromNotification =
                mActivity?.intent!!.getBooleanExtra(
                    "IS_FROM_FILES_DOWNLOADING_NOTIFICATION",
                    false
                )
        }
        if (mActivity?.intent != null) {
            if (mActivity.intent.hasExtra("FROM") && mActivity.intent.getStringExtra("FROM") == "MAP") {
                isForceListView = true
            }
            if ((mActivity!!.intent!!.getBooleanExtra("ISCACHED", false))
                || mActivity!!.intent!!.getBooleanExtra(
                    "FROM_SAVE_OFFLINE",
                    false
                )
            ) {
                isOfflineViewCanLoad = true
            }
            if (isFromNotification) {
                isOfflineViewCanLoad = true;
            }
        }
        // Returns before the DB lookup and the view-model setup when there is no component;
        // onCreateView checks for this case.
        zcComponent = componentToLoad ?: ZOHOCreator.currentComponent ?: return
        val recordDBHelper = ZOHOCreator.recordDBHelper
        if (recordDBHelper != null) {
            // Looked up by app link name, owner and component link name; null means no saved copy,
            // and then the component is left unchanged.
            var tableName: String? = recordDBHelper.getSavedViewTableName(
                zcComponent!!.appLinkName, zcComponent!!.appOwner, zcComponent!!.componentLinkName
            )
            if (tableName != null && isOfflineViewCanLoad) {
                // Complete download: the component is marked as stored offline if the user chose
                // the offline view or came from the notification, or else if there is no network.
                // With the download complete, no offline choice and the network up, nothing
                // changes and the report loads online. An incomplete download clears the
                // stored-offline flag and table name instead.
                if (recordDBHelper.isDownloadCompletedForView(tableName)) {
                    if (recordDBHelper.getIsUserViewingOfflineView(tableName) || isFromNotification) {
                        isUserViewingOfflineView = true
                        zcComponent!!.isStoredInOffline = true
                        zcComponent!!.offlineStoredTableName = tableName
                    } else if (!ZCBaseUtil.isNetworkAvailable(this.context)) {
                        zcComponent!!.isStoredInOffline = true
                        zcComponent!!.offlineStoredTableName = tableName
                    }
                } else {
                    zcComponent!!.shouldStoredInOffline = false
                    zcComponent!!.offlineStoredTableName = null
                }
            }
        }
        recordsCountViewModel =
            ViewModelProvider(requireActivity()).get(RecordsCountViewModel::class.java)
        // Needs the component resolved above; the later fetches in
        // initiateRecordCountFetchIfRequired depend on this init.
        recordsCountViewModel.init(zcComponent!!.getZCApp(), zcComponent!!)
    }

    override fun getFragmentView(): View {
        return fragmentView
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated before the null check, so this method never returns null even without a
        // component.
        fragmentView = inflater.inflate(R.layout.section_fetch_layout, container, false)
        val errorTextView: TextView = fragmentView.findViewById(R.id.error_textview)
        if (zcComponent == null) {
            return fragmentView
        }
        fragmentContainerUIBuilderImpl = fragmentContainerUIBuilderImpl ?: provideFragmentContainerImpl()
        fragmentContainerUIBuilderImpl?.onFragmentViewCreated(fragmentView, container)
        // Needs the container helper created just above; without a helper this falls back to
        // default properties.
        customProperties = getCustomProperties(reportProperties)

        // The cache is requested only when both the offline utility and the custom properties
        // allow it; fetchAndLoadReport may still turn it off.
        if (ZCOfflineUtil.shouldLoadFromCache(zcComponent!!) && customProperties.loadFromCacheIfAvailable) {
            shouldFetchFromReportCache = true
        }

        val report = reportToLoad ?: ZOHOCreator.currentView

        // The forced list path uses ZCComponentType.REPORT directly, without any fetch.
        if (isForceListView && report != null) {
            loadReportFragment(zcComponent!!, ZCComponentType.REPORT, report)
        } else {
            fetchAndLoadReport(zcComponent!!)
        }
        return fragmentView
    }

    /**
     * Activity helper when the container type is DEFAULT_ACTIVITY_CONTAINER or the
     * IS_ACTIVITY_CONTAINER argument is true, embed helper for DEFAULT_EMBED_CONTAINER, otherwise
     * null; being open lets subclasses return their own helper.
     */
    protected open fun provideFragmentContainerImpl(): ReportFragmentContainerUIBuilderHelper<ReportCustomProperties>? {
        var fragmentContainerUIBuilderHelperImpl: ReportFragmentContainerUIBuilderHelper<ReportCustomProperties>? =
            null
        if (viewContainer?.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER
            || arguments?.getBoolean("IS_ACTIVITY_CONTAINER", false) == true
        ) {
            fragmentContainerUIBuilderHelperImpl =
                            ReportFragmentToActivityContainerUIBuilderHelperImpl()
        } else if (viewContainer?.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            fragmentContainerUIBuilderHelperImpl = ReportFragmentEmbedContainerUIBuilderHelperImpl(mActivity)
        }
        return fragmentContainerUIBuilderHelperImpl
    }

    /**
     * The result comes from the container helper applied to the reportProperties field, or a
     * default ReportCustomProperties when there is no helper or it returns null.
     */
    fun getCustomProperties(properties: ReportProperties?): ReportCustomProperties {
        return this.fragmentContainerUIBuilderImpl?.getReportCustomProperties(
            this.reportProperties
        ) ?: ReportCustomProperties()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun handleScriptRefresh(openUrls: List<ZCOpenUrl>?): Boolean {
        return false
    }

    override fun reloadComponent() {
    }

    private fun fetchAndLoadReport(component: ZCComponent) {
        // The retry lambda calls this method again, so the loading UI can restart the whole fetch.
        val refreshAsyncProperties =
            asyncProperties(this, { fetchAndLoadReport(component) }, { })
        ZCComponentUtil.customizeLoadingUIForComponent(fragmentView, component, refreshAsyncProperties)

        lifecycleScope.launch {
            var type: ZCComponentType = ZCComponentType.UNKNOWN

            // The cache stays on only if it was requested, the network is up and the user is not
            // in the offline view. For example, if it was requested but the device is offline, it
            // is turned off.
            if (!shouldFetchFromReportCache || !ZCBaseUtil.isNetworkAvailable(mActivity) || isUserViewingOfflineView) {
                shouldFetchFromReportCache = false
            }

            var view: ZCBaseReport? = null
            if (!shouldFetchFromReportCache) {
                // On the cache path the record count is not fetched here; it is fetched only if
                // the cached attempt fails.
                initiateRecordCountFetchIfRequired()
            }
            view = executeAsync(
                context!!, refreshAsyncProperties
            ) {
                try {
                    try {
                        // The first argument selects an online fetch only when the network is up
                        // and the offline view is not in use.
                        var view = ZOHOCreatorReportUtil.getReportNew(
                            ZCBaseUtil.isNetworkAvailable(getContext()) && !isUserViewingOfflineView,
                            component, -1, shouldFetchFromReportCache
                        )
                        type = view.viewType
                        return@executeAsync view
                    } catch (e: Exception) {
                        // Cached fetch failed, retry without the report cache
                        if (shouldFetchFromReportCache) {
                            // Cleared before the retry so the child is told the report did not
                            // come from the cache.
                            shouldFetchFromReportCache = false
                            initiateRecordCountFetchIfRequired()
                            var view = ZOHOCreatorReportUtil.getReportNew(
                                ZCBaseUtil.isNetworkAvailable(getContext()) && !isUserViewingOfflineView,
                                component,
                                -1,
                                false
                            )
                            type = view.viewType
                            return@executeAsync view
                        } else {
                            throw e
                        }
                    }
                } catch (e: ZCException) {
                    // Two ZCException types are absorbed and yield a null report: 3300 maps to
                    // MAP, and type 1 maps to REPORT when the component has an offline form link
                    // name; any other exception is rethrown to executeAsync.
                    if (e.type == 3300) {
                        type = ZCComponentType.MAP
                    } else if (component.offlineFormLinkName != null && e.type == 1) {
                        type = ZCComponentType.REPORT
                    } else {
                        throw e;
                    }
                }

                // Reached only through the two absorbed exception branches above.
                return@executeAsync null
            }

            // Runs after executeAsync completes; type stays UNKNOWN unless a fetch or an absorbed
            // exception set it, and UNKNOWN leaves no fragment.
            loadReportFragment(component, type, view)
        }
    }

    private fun loadReportFragment(
        component: ZCComponent,
        type: ZCComponentType,
        report: ZCBaseReport?
    ) {
        val bundle = Bundle()
        var reportFragment: Fragment? = null
        when (type) {
            ZCComponentType.REPORT, ZCComponentType.GRID, ZCComponentType.SUMMARY, ZCComponentType.RECORD_SUMMARY, ZCComponentType.SPREADSHEET -> {
                // A list-type result whose report is neither a ZCReport nor null leaves no
                // fragment, so nothing is shown.
                if (report is ZCReport || report == null) {
                    val listReportUIBuilderImpl = ZCReportUIDelegate.getHelper(
                        ListReportInterface::class.java
                    )
                    reportFragment =
                        listReportUIBuilderImpl?.getFragmentNew(
                            type,
                            (report as? ZCReport)?.isGridView ?: false,
                            false
                        )
                }
            }

            ZCComponentType.PIVOT_TABLE, ZCComponentType.PIVOT_CHART -> {
                val pivotReportUIBuilderImpl = ZCReportUIDelegate.getHelper(
                    PivotReportInterface::class.java
                )
                reportFragment = pivotReportUIBuilderImpl?.getFragment(type)
            }

            // Calendar, timeline and kanban children also receive the component as a parcelable
            // under ZCCOMPONENT.
            ZCComponentType.CALENDAR, ZCComponentType.TIMELINE -> {
                bundle.putParcelable("ZCCOMPONENT", component)
                val calendarReportUIBuilderImpl = ZCReportUIDelegate.getHelper(
                    CalendarReportInterface::class.java
                )
                reportFragment = calendarReportUIBuilderImpl?.getFragment(type)
            }

            ZCComponentType.MAP -> {
                val mapReportUIBuilderImpl = ZCReportUIDelegate.getHelper(
                    MapReportInterface::class.java
                )
                reportFragment = mapReportUIBuilderImpl?.getFragment(type)
            }

            ZCComponentType.KANBAN -> {
                bundle.putParcelable("ZCCOMPONENT", component)
                val kanbanReportUIBuilderImpl = ZCReportUIDelegate.getHelper(
                    KanbanReportInterface::class.java
                )
                reportFragment = kanbanReportUIBuilderImpl?.getFragment(type)
            }

            else -> {
            }
        }

        // Nothing is attached when this fragment is no longer added, because findFragmentManager
        // and the intent reads below need an attached fragment.
        if (isAdded && reportFragment != null) {
            bundle.putBoolean("IS_OFFLINE_VIEW_CAN_LOAD", isOfflineViewCanLoad)
            bundle.putBoolean("IS_FORCE_LOAD_OFFLINE_VIEW", isUserViewingOfflineView)
            if (report != null) {
                bundle.putBoolean("IS_VIEW_ALREADY_FETCHED", true)
                // Example: a cache-enabled fetch that returns a ZCReport whose isCachedReport is
                // false gives false; a non-ZCReport result gives the cache flag as is.
                bundle.putBoolean("IS_FETCHED_VIEW_FROM_CACHE", shouldFetchFromReportCache && (report !is ZCReport || (report.isCachedReport)))
            }
            bundle.putBoolean("IS_STORED_VIEW", mActivity.intent.getBooleanExtra("IS_STORED_VIEW", false))
            bundle.putBoolean("IS_CACHED", mActivity.intent.getBooleanExtra("IS_CACHED", false))

            // The component type is rebuilt from the resolved type's constant, so later
            // record-count checks see the fetched type.
            component.type = ZCComponentType.getComponentType(type.typeConstant)
            if (report is ZCPivotReport) {
                bundle.putString("URL_STRING", report.urlString)
            }

            if (type == ZCComponentType.MAP) {
                // A null report here comes from the 3300 branch and sets this flag to true;
                // otherwise the report's map settings are copied onto the component.
                bundle.putBoolean("IS_CURRENT_LOCATION_CONFIGURED_FOR_MAP_REPORT", report == null)
                if (report != null) {
                    component.isCustomLocation = report.isCustomLocation
                    component.mapRadius = report.mapRadius
                    component.distanceUnit = report.distanceUnit
                    component.latitude = report.latitude
                    component.longitude = report.longitude
                }
            }


            reportFragment.setArguments(bundle)
            // Report-based children get the same component, report, container, result callback,
            // properties and listeners, so they load without another fetch.
            if (reportFragment is ReportBaseFragment<*>) {
                reportFragment.componentToLoad = component
                reportFragment.reportToLoad = report as? ZCReport
                reportFragment.viewContainer = viewContainer
                reportFragment.zcResultCallback = zcResultCallback
                reportFragment.reportProperties = reportProperties
                fragmentStateListeners?.let { reportFragment.registerFragmentStateListeners(it) };
                componentEventListeners?.let { reportFragment.registerComponentEventListeners(it) };
            }
            findFragmentManager()?.let {
                val mergedTransaction = it.beginTransaction()
                if(mergedTransaction != null) {
                    // Replaces using this fragment's own id and tag in the parent manager, so the
                    // child takes this fragment's place; commitAllowingStateLoss lets it commit
                    // even after state has been saved.
                    mergedTransaction.replace(id, reportFragment, tag)
                    mergedTransaction.commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Null when the fragment is detached, so the transaction is skipped.
     */
    private fun findFragmentManager(): FragmentManager? {
        return if (isAdded) parentFragmentManager else null
    }

    /**
     * Fetches the count only online and outside the offline view, and only for REPORT, GRID,
     * SPREADSHEET or KANBAN component types; it needs zcComponent and recordsCountViewModel from
     * onCreate.
     */
    internal fun initiateRecordCountFetchIfRequired() {
        if (ZCBaseUtil.isNetworkAvailable(getContext()) && !isUserViewingOfflineView) {
            val type = zcComponent!!.type
            if (type == ZCComponentType.REPORT || type == ZCComponentType.GRID || type == ZCComponentType.SPREADSHEET || type == ZCComponentType.KANBAN) {
                recordsCountViewModel.fetchRecordCount(zcComponent!!, null, false)
            }
        }
    }
}

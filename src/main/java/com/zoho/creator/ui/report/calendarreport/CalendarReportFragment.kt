/*
 * Hosts a calendar report: it resolves the component to show, loads its report from memory, cache
 * or network through CalendarReportViewModel, and swaps a month, week, day or bookings child
 * fragment into place. Data flows from the view model's LiveData into the observers set up in
 * initializeObservers, which build the footer, count records and choose the child view. A report
 * served from cache triggers a background fetch whose result is posted back into the same report
 * LiveData, so the whole update path runs a second time. onCreate must run before onViewCreated,
 * because the view model and its component are set there.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.childFragmentManagerIfAdded
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt.doDefaultScreenHandlingForResource
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ReportFooterMenuLayoutBuilder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import com.zoho.creator.ui.report.calendarreport.bookings.BookingsCalendarFragment

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedHashMap

open class CalendarReportFragment : ReportBaseFragment<CalendarReportCustomProperties>(), ReportActionClientUIHelper,CalendarViewEventListener {

    /**
     * Set from arguments when the caller already fetched the report; reset after first use so a
     * recreated view fetches again.
     */
    private var isViewAlreadyFetched = false
    /**
     * Defaults to true, so an already-fetched report with no explicit flag is treated as cached
     * and gets a background refresh.
     */
    private var isFetchedViewFromCache = true
    override fun getFragmentView(): View? = view
    override fun reloadComponent() = initiateRecordsRefresh()
    /**
     * Guards the lateinit view model so callers running before onCreate receive null instead of an
     * exception.
     */
    val zcComponent: ZCComponent? get() = if (::viewModel.isInitialized) viewModel.zcComponent else null
    private var fragmentContainerImpl: CalendarReportFragmentContainerUIBuilderHelper?= null
    private val fragmentHelper = CalendarReportFragmentHelperImpl()
    private lateinit var mFragmentView : View
    private var actionHandler : ReportActionHandler? = null
    private var mCustomNavigationMenuAction: ZCRecordAction? = null
    private var reportFooterMenuLayoutBuilder: ReportFooterMenuLayoutBuilder?= null
    private lateinit var viewModel: CalendarReportViewModel
    private lateinit var footerActionAndTotalLayout : LinearLayout
    private lateinit var cacheRefreshView: View
    /**
     * True when ZCOfflineUtil says the component should be loaded from the offline cache; chooses
     * cache over network in onViewCreated.
     */
    private var shouldLoadFromReportCache = false
    /**
     * Tracks whether the report on screen came from cache; performReportUpdate uses it to pick the
     * report's default date over the component's.
     */
    private var isShowingCachedView = false
    /**
     * Set when a background refresh replaces the cached report, so the next child swap skips its
     * animation and asks the child to hide its loader.
     */
    private var isTransitionFromReportCache = false
    /**
     * Group index taken from the hosting activity's intent, clamped to 0 when a refreshed report
     * has fewer groups.
     */
    private var groupPosition = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        viewModel = ViewModelProvider(this)[CalendarReportViewModel::class.java]
        // The view model is created first so zcComponent stays readable; when static objects were
        // cleared, the component is never set and onViewCreated returns early.
        if(ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }
        setHasOptionsMenu(true)
        val arguments = arguments
        isFetchedViewFromCache = true
        if(arguments != null) {
            isViewAlreadyFetched = arguments.getBoolean("IS_VIEW_ALREADY_FETCHED", false)
            isFetchedViewFromCache = arguments.getBoolean("IS_FETCHED_VIEW_FROM_CACHE", true)
        }
        // The ZCCOMPONENT argument wins; otherwise the class-level componentToLoad is used, and
        // ZOHOCreator.currentComponent only when that is null.
        val componentToLoad = if (arguments != null && arguments.containsKey("ZCCOMPONENT")) {
            arguments.getParcelable<ZCComponent>("ZCCOMPONENT")
        } else {
            componentToLoad ?: ZOHOCreator.currentComponent
        }

        if(componentToLoad != null && ZCOfflineUtil.shouldLoadFromCache(componentToLoad)) {
            shouldLoadFromReportCache = true
        }

        groupPosition = mActivity.intent.getIntExtra("GROUPPOSITION",0)
        viewModel.zcApp = ZOHOCreator.currentApplication
        viewModel.zcComponent = componentToLoad
        // This one calendar instance is shared: it is given to the report as its calendarInstance
        // and read by setRecordCount to find the visible month.
        viewModel.cal = GregorianCalendar.getInstance() as GregorianCalendar
        initializeOpenUrlInterceptor(viewModel)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onViewCreated has created the container helper, so this usually yields the
        // default properties; onViewCreated computes them again once the helper exists.
        customProperties = getCustomProperties(reportProperties)
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater, parentView: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        mFragmentView =  layoutInflater.inflate(R.layout.activity_calender, parentView, false)
        return mFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, null)
        // These lateinit views are bound before the early return below, because later callbacks
        // such as performReportUpdate and the refresh bar use them.
        cacheRefreshView = mFragmentView.findViewById(R.id.reportcache_refreshnow_layout)
        footerActionAndTotalLayout = mFragmentView.findViewById(R.id.footer_with_actions_and_total)
        mFragmentView.findViewById<View>(R.id.month_and_day_layout).visibility = View.GONE
        mFragmentView.findViewById<View>(R.id.footer_for_group_elements).visibility = View.GONE
        cacheRefreshView.isClickable = true
        cacheRefreshView.isEnabled = true
        footerActionAndTotalLayout.rotation = 0F
        footerActionAndTotalLayout.visibility = View.GONE
        // Without a component, no container, observers or fetch are set up, and the screen stays
        // empty.
        val zcComponent = zcComponent ?: return
        if (fragmentContainerImpl == null) {
            fragmentContainerImpl = provideFragmentContainerHelper(zcComponent)
        }
        // Recomputed now that a container helper may exist, so its custom properties replace the
        // default set in onAttach.
        customProperties =  getCustomProperties(reportProperties)
        fragmentContainerImpl?.onFragmentViewCreated(view,view.parent as? ViewGroup)
        fragmentContainerImpl?.configureTitleView(viewModel.zcComponent!!.componentName)
        // Observers are registered before any fetch or post, so the first result is delivered to
        // them.
        initializeObservers(view)

        val asyncProperties =
            asyncProperties(viewModel) {}
        ZCComponentUtil.customizeLoadingUIForComponent(view, zcComponent, asyncProperties)
        // Falls back from the class-level reportToLoad to the global current view.
        var reportToLoad : ZCReport? = reportToLoad
        if(reportToLoad == null) {
            reportToLoad = ZOHOCreator.currentView
        }
        // Fast path: the report is already in memory, so it is posted straight to the LiveData as
        // a success without a fetch.
        if (isViewAlreadyFetched && reportToLoad != null) {
            isShowingCachedView = isFetchedViewFromCache
            isViewAlreadyFetched = false
            val reportObjectHolder = ReportBaseViewModel.ReportObjectHolder(
                reportToLoad, false, isFetchedViewFromCache
            )
            if (isFetchedViewFromCache) {
                // 1003 marks a report served from cache; a background refresh follows once it is shown
                asyncProperties.actionID = 1003
            }
            reportToLoad.calendarInstance = viewModel.cal
            ZCBaseUtil.storeZCObjectsForNotificationFlow(mActivity)
            // postValue delivers on the main thread later, after the observers are active.
            viewModel.reportLiveData.postValue(
                Resource.success(reportObjectHolder, asyncProperties)
            )
        } else {
            val zcComp = viewModel.zcComponent!!
            isShowingCachedView = shouldLoadFromReportCache
            if(isShowingCachedView) {
                viewModel.fetchReportFromCache(zcComp,ZCBaseUtil.isNetworkAvailable(mActivity),asyncProperties)
            }else {
                viewModel.fetchReportFromNetwork(zcComp,ZCBaseUtil.isNetworkAvailable(mActivity),asyncProperties)
            }
        }
    }

    private fun initializeObservers(view: View) {
        // The success path creates the action handler before anything else uses it; the footer
        // builder and the report-level action observer both dereference it with !!.
        viewModel.reportLiveData.observe(viewLifecycleOwner) {
            val isBackgroundRefresh = it.asyncProperties.actionID == 1003
            if(it.status == ResourceStatus.SUCCESS) {
                val report = it.data?.report as ZCReport
                actionHandler = provideActionHandler(report)
                handleResourceStatusUpdate(view, it)
                if(isBackgroundRefresh) {
                    initiateBackgroundRefresh()
                }
                zcComponent?.let { component ->
                    if(component.openUrlList.isNotEmpty()) {
                        ZCBaseUtil.openUrl("", mActivity, this@CalendarReportFragment,null,ZCOpenUrl.WindowType.NEW_WINDOW,"",25,component.openUrlList)
                    }
                }
                performReportUpdate()
                // The last flag is true only for the first load that is not a background refresh.
                // For example, a cached result (1003) dispatches false and leaves
                // isInitialFetchCompleted false; the refreshed result that follows dispatches true
                // and then sets it true.
                dispatchReportLoadedState(mActivity,viewModel.reportFromLiveData,null,!isBackgroundRefresh && !viewModel.isInitialFetchCompleted)
                viewModel.isInitialFetchCompleted = !isBackgroundRefresh
            } else {
                handleResourceStatusUpdate(view, it)
                if(it.status == ResourceStatus.ERROR) {
                    dispatchReportLoadedState(mActivity,null,it.zcException,!isBackgroundRefresh && !viewModel.isInitialFetchCompleted)
                    viewModel.isInitialFetchCompleted = !isBackgroundRefresh
                }
            }
        }
        // After a records re-fetch, the month count is recomputed on success, while the footer is
        // refreshed on every status.
        viewModel.recordsUpdated.observe(viewLifecycleOwner){
            handleResourceStatusUpdate(view, it.peekContent())
            if(it.peekContent().status == ResourceStatus.SUCCESS) {
                val report = viewModel.reportFromLiveData
                if(report != null) {
                    setRecordCount(report)
                }
            }
            reportFooterMenuLayoutBuilder?.refreshLayout()
        }
        viewModel.actionResultLiveData.observerEvent(viewLifecycleOwner) { holder ->
            handleResourceStatusUpdate(view,holder)
            if(holder.status == ResourceStatus.SUCCESS && holder.data != null) {
                handleActionAfterExecutingZCAction(holder.data!!,false,holder.asyncProperties)
            }
        }
        // Relies on actionHandler having been set by a successful report load before any
        // report-level action can complete.
        viewModel.reportLevelActionLiveData.observerEvent(viewLifecycleOwner) {
            handleResourceStatusUpdate(view,it)
            if(it.status == ResourceStatus.SUCCESS) {
                actionHandler!!.handleReportLevelActionResult(it.data as ZCAction, reportLevelActionCallback(this@CalendarReportFragment))
            }
        }
    }

    // Counts the distinct records that fall in the month currently shown by the calendar
    private fun setRecordCount(report: ZCReport) {
        // Events keyed by date are kept only when both year and month match viewModel.cal, and the
        // records are deduplicated by recordId across all groups. For example, if March 3 holds
        // records A and B, March 10 holds A, and April 1 holds C, then with March shown the set is
        // {A, B} and totalNoOfRecords becomes 2. March of another year is excluded by the year
        // check.
        var count = 0
        val calenderInstance = Calendar.getInstance()
        val uniqueRecords = mutableSetOf<String>()
        for (group in report.groups) {
            val eventRecordsMap = group.eventRecordsMap
            val map: MutableMap<Date, MutableList<ZCRecord>> = LinkedHashMap()
            for ((key, value) in eventRecordsMap) {
                calenderInstance.time = key
                val isInCurrentYear =
                    calenderInstance[Calendar.YEAR] == viewModel.cal[Calendar.YEAR]

                val isSameMonth =
                    calenderInstance[Calendar.MONTH] == viewModel.cal[Calendar.MONTH]

                if (isInCurrentYear && isSameMonth) {
                    map[key] = value
                }
            }
            for (records in map.values) {
                for (record in records) {
                    uniqueRecords.add(record.recordId)
                }
            }
        }
        count += uniqueRecords.size
        report.totalNoOfRecords = count
    }

    /**
     * An activity container is chosen for the default activity type or when the
     * IS_ACTIVITY_CONTAINER argument is set; the embed container is chosen for the default embed
     * type. Any other type yields null, and every helper call in this class then becomes a no-op
     * through ?.
     */
    protected open fun provideFragmentContainerHelper(zcComponent: ZCComponent):CalendarReportFragmentContainerUIBuilderHelper? {
        return if(viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER  || (arguments != null && requireArguments().getBoolean("IS_ACTIVITY_CONTAINER", false))) {
            CalendarReportActivityContainerUIBuilderImpl(mActivity, this)
        }else if(viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            CalendarReportEmbedContainerUIBuilderImpl(mActivity, this, zcComponent)
        }else {
            null
        }
    }

    private fun handleResourceStatusUpdate(view: View,it:Resource<*>) {
        // Shows the default loading, error or content state first, then lets the container react,
        // for example in its title or menu.
        doDefaultScreenHandlingForResource(mActivity, view, it)
        fragmentContainerImpl?.onResourceStatusUpdate(it)
    }

    override fun executeReportUIActionAsync(action: ReportUIAction, actionInfo: UIActionInfo) {
        super<ReportActionClientUIHelper>.executeReportUIActionAsync(action, actionInfo)
    }

    private fun provideActionHandler(report: ZCReport): ReportActionHandler {
        val mActivity = requireActivity() as ZCBaseActivity
        val zcComponent = viewModel.zcComponent
        return CalendarReportActionHandler(mActivity, this, zcComponent, report, this)
    }

    /**
     * Called on every successful report post, including the one that follows a background refresh,
     * so it rebuilds the footer and the child fragment each time.
     */
    private fun performReportUpdate() {
        val report = viewModel.reportFromLiveData as ZCReport
        // Bookings always uses type 5 and passes -1, because loadChildFragment picks
        // BookingsCalendarFragment regardless of the requested type.
        if(ZOHOCreator.isBookingsService) {
            report.calendarReportType = 5
            loadChildFragment(-1)
        }else {
            // A freshly fetched report starts at the component's default date; a cached one keeps
            // its own stored default date.
            if(!isShowingCachedView) {
                val defaultDate = viewModel.zcComponent!!.defaultDate
                if(defaultDate != null) {
                    val calendar = Calendar.getInstance()
                    calendar.time = defaultDate
                    report.calendarInstance = calendar
                }
            } else if(report.defaultDate != null) {
                val calendar = Calendar.getInstance()
                calendar.time = report.defaultDate
                report.calendarInstance = calendar
            }
            // 5 = month, 6 = week, 7 = day
            report.calendarReportType = 5
            if(report.defaultViewType == "week") {
                report.calendarReportType = 6
            }else if(report.defaultViewType == "day") {
                report.calendarReportType = 7
            }
            if (report.customFilters.isEmpty()) {
                fragmentContainerImpl?.removeCustomFilterView(report)
            } else {
                // Picking a custom filter stores it on the report and re-fetches records, which
                // reaches the UI through the recordsUpdated observer.
                fragmentContainerImpl?.setCustomFilterView(report) { selectedFilter ->
                    report.selectedCustomFilter = selectedFilter
                    initiateRecordsRefresh()
                }
            }
            footerActionAndTotalLayout.visibility = View.VISIBLE
            footerActionAndTotalLayout.bringToFront()

            if (ZCTheme.sectionListingType == 100) {
                footerActionAndTotalLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.calendar_bottombar_layout_footer_background_color
                    )
                )
            }
            // The helper prefers the live count from the visible child fragment and falls back to
            // the builder's default when no calendar child is attached.
            reportFooterMenuLayoutBuilder = ReportFooterMenuLayoutBuilder(
                mActivity,zcComponent!!,report,report.headerMenuAction,actionHandler!!,footerActionAndTotalLayout, object : ReportFooterMenuLayoutBuilder.Helper {
                    override fun getTotalRecordCount(report: ZCReport): Int {
                        val fragment = childFragmentManagerIfAdded()?.findFragmentById(R.id.fragment_child_place)
                        return if (fragment is CalendarChildFragmentKt) {
                            fragment.getCurrentTotalRecordCount()
                        } else {
                            super.getTotalRecordCount(report)
                        }
                    }

                    override fun onRecordCountLayoutClicked() {
                        actionHandler?.executeAction(ReportUIAction.VIEW_AGGREGATE_SUMMARY,viewAggregateSummaryCallback())
                    }

                }
            )
            // The month count is set before initialize, so the footer is first built with the
            // count for the current month.
            setRecordCount(report)
            reportFooterMenuLayoutBuilder!!.initialize()
            reportFooterMenuLayoutBuilder!!.buildFromRecordAction()
            loadChildFragment(report.calendarReportType)
        }
    }

    private fun initiateRecordsRefresh() {
        val asyncProperties = asyncProperties(viewModel) {}
        viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity),asyncProperties)
    }

    private inner class CalendarReportFragmentHelperImpl : CalendarReportFragmentHelper {
        override fun onClickForActionExecution(zcAction: ZCAction) {
           actionHandler?.executeAction(zcAction)
        }

        override fun switchToView(viewType: Int) {
            loadChildFragment(viewType)
        }

        override fun getCustomNavigationMenuAction(): ZCRecordAction? {
            return mCustomNavigationMenuAction
        }

    }

    /**
     * A view type of 6 gives week, 7 gives day, and any other value gives month; in the bookings
     * service the type is ignored.
     */
    fun loadChildFragment(requestedViewType: Int) {
        val newFragment : Fragment = if (ZOHOCreator.isBookingsService) {
            BookingsCalendarFragment()
        } else{
            when (requestedViewType) {
                6 -> CalendarWeekViewFragment()
                7 -> CalendarDayViewFragment()
                else -> CalendarMonthViewFragment()
            }
        }
        // When the fragment is not added, nothing is loaded, and the request is dropped rather
        // than queued.
        if (isAdded) {
            val extras = Bundle()
            val transaction = childFragmentManager.beginTransaction()
            // Only the first swap after a cache-to-network transition skips the fade and hides the
            // child's loader; the flag is cleared immediately.
            if(isTransitionFromReportCache) {
                isTransitionFromReportCache = false
                extras.putBoolean("HIDE_LOADER_FOR_CACHE_TRANSITION",true)
            } else {
                transaction.setCustomAnimations(R.animator.short_fade_in,R.animator.short_fade_out)
            }
            newFragment.arguments = extras
            transaction.replace(R.id.fragment_child_place, newFragment)
            // commitAllowingStateLoss lets the swap proceed after state has been saved, but the
            // transaction can be lost if the activity is then restored.
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Each calendar child is wired with the listener, custom properties and shared container as it
     * attaches, before its own onCreate runs.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is CalendarChildFragmentKt) {
            fragment.calenderViewEventListener = this
            fragment.customProperties = customProperties
            fragment.fragmentContainer = childFragmentContainer
        }
    }

    override fun getListViewModelHelperClass(): String {
        return ListViewModelImplForCalendarReport::class.qualifiedName!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val report = viewModel.reportFromLiveData
        val zcComponent = zcComponent
        val zcApp = viewModel.zcApp
        val fragmentContainer = fragmentContainerImpl
        // The menu is left unchanged until the report, component, app and container helper are all
        // available.
        if (report == null || zcComponent == null || zcApp == null || fragmentContainer == null) {
            return
        }
        fragmentContainer.onCreateOptionsMenu(
            menu,inflater,zcApp,zcComponent,report,getFragmentView()!!, fragmentHelper
        )
    }

    override fun getCurrentRecordPositionInDetailView(
        zcReport: ZCReport,
        zcRecord: ZCRecord
    ): Int {
        // Position is taken from the flattened calendar record list; indexOf gives -1 when the
        // record is not in it.
        val recordData: ArrayList<ZCRecord> = CalendarReportUtils.getCalendarReportRecords(zcReport)
        return recordData.indexOf(zcRecord)
    }

    /**
     * Both overloads attach a blocking loader whose text comes from the action type before handing
     * the action to the view model.
     */
    override fun executeReportActionAsync(action: ZCAction) {
        val reportFromLiveData = viewModel.reportFromLiveData as ZCReport
        val asyncProperties = asyncProperties(viewModel) {
            loaderType = 999
            loaderText =
                ZCReportUIUtil.getLoaderMessageForAction(mActivity, reportFromLiveData, action.type)
        }
        viewModel.executeAction(action, asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }

    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        val reportFromLiveData = viewModel.reportFromLiveData as ZCReport
        val asyncProperties = asyncProperties(viewModel) {
            loaderType = 999
            loaderText =
                ZCReportUIUtil.getLoaderMessageForAction(mActivity, reportFromLiveData, action.type)
        }
        viewModel.executeAction(action,records,asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }

    private fun handleActionAfterExecutingZCAction(
        actionUIHolder: CalendarReportZCActionUIHolder,
        isNetworkRefreshNeeded: Boolean,
        asyncProperties: AsyncProperties
    ) {
        // When the action handler consumes the result itself, the generic response handling below
        // is skipped.
        if(actionHandler!!.handleReportActionResult(actionUIHolder)) {
            return
        }
        val report = viewModel.reportFromLiveData as ZCReport
        // Only bulk results report a count. For example, 3 record IDs give 3, while a single ID
        // gives 0.
        val recordCount = if (actionUIHolder.recordIds.size > 1) actionUIHolder.recordIds.size else 0
        ZCReportUIUtil.handleActionResponse(
            mActivity,
            this,
            report,
            actionUIHolder.action.type,
            recordCount,
            actionUIHolder.actionResult!!,
            object : ZCReportUIUtil.HandleActionHandlingCallback {
                override fun isFromHtmlView(): Boolean {
                    return false
                }
                // Returns at the first step that has been handled; otherwise it notifies
                // data-change listeners. The only call in this class passes isNetworkRefreshNeeded
                // false, so the refreshed records are merged locally and the current view type is
                // reloaded.
                override fun onSuccessBtnClick(isRefreshHandled: Boolean, isDataChangeHandled: Boolean) {
                    if (isRefreshHandled) return
                    onReportDataChangeActionPerformed()
                    if (isDataChangeHandled) return
                    if (isNetworkRefreshNeeded) {
                        val asynRes = asyncProperties(viewModel) {}
                        viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity), asynRes)
                    } else {
                        if(actionUIHolder.refreshedRecords != null) {
                            report.addRecords(actionUIHolder.refreshedRecords!!)
                        }
                        loadChildFragment(report.calendarReportType)
                    }
                }

                override fun beforeExecutingOpenUrl() {

                }
            }
        )
    }

    /**
     * The observer is registered before the fetch starts, so the LOADING state is seen and the
     * refresh bar is shown.
     */
    private fun initiateBackgroundRefresh() {
        viewModel.updatedReport.observerEvent(this@CalendarReportFragment) {it ->
            val asyncProperties = asyncProperties(viewModel) {}
            when (it.status) {
                ResourceStatus.LOADING -> {
                    cacheRefreshView.visibility = View.VISIBLE
                }

                ResourceStatus.SUCCESS -> {
                    if(activity == null) {
                        return@observerEvent
                    }
                    val refreshedReport = it.data!! as ZCReport
                    // Keeps the saved group only if the refreshed report still has it. For
                    // example, with groupPosition 3 and 2 groups, the position resets to 0.
                    if(refreshedReport.groups.size > groupPosition) {
                        refreshedReport.calendarReportGroupPosition = groupPosition
                    }else {
                        groupPosition = 0
                        refreshedReport.calendarReportGroupPosition = groupPosition
                    }
                    ZOHOCreator.currentView = refreshedReport
                    isShowingCachedView = false
                    ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                    isTransitionFromReportCache = true
                    // The new asyncProperties carry no 1003 marker, so the report observer
                    // performs a normal update and does not start another background refresh.
                    viewModel.reportLiveData.value = Resource.success(
                        ReportBaseViewModel.ReportObjectHolder(refreshedReport,false),asyncProperties
                    )
                    ZCViewUtil.notifyReportUpdateObservers(refreshedReport)
                }

                ResourceStatus.ERROR -> {
                    val exception = it.zcException!!
                    ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                    // A failed refresh is routed through the report LiveData, so the observer's
                    // error branch handles display and dispatches the load state.
                    viewModel.reportLiveData.value = Resource.failure(exception,asyncProperties)
                }

                else -> {}
            }
        }
        viewModel.executeReportFetchTask()
    }

    override fun showOptionForBulkSelection(action: ZCAction) {
        throw UnsupportedOperationException("Bulk Action is not supported for Calendar Report")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With the activity already detached, the cached activity reference is finished instead of
        // processing the result.
        if (activity == null) {
            mActivity.finish()
            return
        }
        // Order matters: the container helper, then script actions, get the first chance to
        // consume the result before the request-code handling below.
        if (fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, data) == true) {
            return
        }

        if (ZCReportUIUtil.handleScriptActionsInReport(mActivity, this, requestCode, resultCode, data, viewModel)) {
            return
        }

        when (requestCode) {
            25, 21 -> {
                // Global current objects are restored before the child is told whether the
                // open-URL action was cancelled.
                ZOHOCreator.currentComponent = viewModel.zcComponent
                ZOHOCreator.currentApplication = viewModel.zcApp
                ZOHOCreator.currentView = viewModel.reportFromLiveData
                val isCancelledOpenUrl = data?.getBooleanExtra("isCancelledOpenUrl",false) ?: false
                val fragment = childFragmentManagerIfAdded()?.findFragmentById(R.id.fragment_child_place)
                if(fragment is CalendarChildFragmentKt) {
                    fragment.onOpenUrlActionActivityResult(isCancelledOpenUrl)
                }
            }

            11 -> {
                if(resultCode == Activity.RESULT_OK) {
                    val asyncProperties = asyncProperties(viewModel) {}
                    viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
                }
            }

            // These request codes, like 11, re-fetch records only when the result is RESULT_OK.
            13, 14, 15, 16, 22 -> {
                if(resultCode == Activity.RESULT_OK) {
                    val asyncProperties = asyncProperties(viewModel) {}
                    viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity),asyncProperties)
                }
            }
        }
    }

    /**
     * Appends the script's URLs to the component, re-fetches records, and reports the refresh as
     * handled.
     */
    override fun handleScriptRefresh(urlList: List<ZCOpenUrl>?): Boolean {
        viewModel.zcComponent?.addOpenUrlList(urlList)
        reloadComponent()
        return true
    }

    /**
     * Reads the reportProperties field, not the parameter, and falls back to defaults built from
     * the activity when no container helper exists.
     */
    open fun getCustomProperties(properties: ReportProperties?) : CalendarReportCustomProperties {
        return fragmentContainerImpl?.getReportCustomProperties(reportProperties) ?: CalendarReportCustomProperties(mActivity)
    }

    override fun onReportDataChangeActionPerformed() {
        val report = viewModel.reportFromLiveData
        if(report != null) {
            dispatchReportDataChangeActionEvent(mActivity,report)
        }
    }

    override fun onRecordsListUpdatedInUI() {
        reportFooterMenuLayoutBuilder?.updateRecordsCount()
    }

    fun setCustomNavigationMenuAction(zcRecordAction: ZCRecordAction) {
        mCustomNavigationMenuAction = zcRecordAction
    }

    /**
     * Lazily created on the first child attach and then shared by every child fragment of this
     * instance.
     */
    private val childFragmentContainer : CalendarChildFragmentContainer by lazy {
        CalendarChildFragmentContainer(this)
    }
}

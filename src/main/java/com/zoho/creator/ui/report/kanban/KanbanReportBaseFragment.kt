/*
 * Runs a Kanban report screen. It works out which component to show and picks a container UI
 * helper. It then loads the report in one of three ways: reuse a report already fetched and passed
 * in the arguments, read it from the offline cache, or fetch it from the network through
 * KanbanReportViewModel. Results come back as LiveData resources and one-shot events, and
 * registerObservers sends them to the shared loading/error handling and to abstract hooks that
 * subclasses implement to draw the board. A report shown from cache carries action ID 7003, which
 * starts a background fetch whose result replaces it. Record actions, drag-and-drop updates,
 * column paging and activity results all go back to the view model and end in a report refresh or
 * a UI redraw.
 */
package com.zoho.creator.ui.report.kanban

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt.doDefaultScreenHandlingForResource
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.RecordsCountViewModel
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ReportFooterMenuLayoutBuilder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientInterceptor
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Abstract base for Kanban report fragments. It answers column-paging requests, acts as the UI
 * helper for report actions and intercepts them, and leaves drawing the board to subclasses
 * through getFragmentView, performReportUpdate, updateUIAfterReportRefresh and
 * onDroppedRecordUpdateCompleted.
 */
abstract class KanbanReportBaseFragment : ReportBaseFragment<KanbanReportCustomProperties>(), KanbanColumnHelper, ReportActionClientUIHelper, ReportActionClientInterceptor {
    /**
     * Passed to the container helper's onCreateOptionsMenu so that menu clicks reach
     * reportActionHandler.
     */
    private val fragmentHelper = KanbanReportFragmentHelperImpl()
    /**
     * Assigned in onCreate. Every later lifecycle method and callback reads it, so none may run
     * before onCreate.
     */
    protected lateinit var viewModel: KanbanReportViewModel
    protected var mToolbar: Toolbar? = null
        private set
    private lateinit var mFragmentView: View
    /**
     * Created once in onViewCreated and kept when the view is recreated. It stays null when
     * provideFragmentContainerHelper returns null, and then every helper call below is skipped.
     */
    protected var fragmentContainerUIBuilderImpl: KanbanReportFragmentContainerUIBuilderHelper? = null
        private set
    /**
     * Built on the IO dispatcher each time a successful report is processed.
     * getRecordItemLayoutBuilder throws until the first report has been handled.
     */
    private var recordItemLayoutBuilder: RecordItemLayoutBuilder? = null
    /**
     * Rebuilt with each successful report. getReportActionHandler throws before that, and the
     * fragment helper silently does nothing while it is null.
     */
    private var reportActionHandler: ReportActionHandler? = null
    internal var reportFooterMenuLayoutBuilder: ReportFooterMenuLayoutBuilder? = null
    /**
     * Starts false, so every options menu item stays disabled until a subclass calls
     * enableActions.
     */
    private var isActionsEnabled = false
    /**
     * True while the board shows cached data. It is passed to column paging and cleared only when
     * the background refresh delivers a new report.
     */
    private var isShowingCachedView = false
    /**
     * Refresh banner found in the subclass layout. It is null when the layout has no view with
     * that id, and the background refresh handlers then dereference it with !!.
     */
    private var cacheRefreshView: View? = null

    /**
     * Resolves the component in a fixed order: first the "ZCCOMPONENT" argument, then
     * componentToLoad, then the global current component. It also stores the current application
     * in the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get<KanbanReportViewModel>(KanbanReportViewModel::class.java)

        var component = arguments?.getParcelable<Parcelable>("ZCCOMPONENT")
        if (component == null) {
            component = componentToLoad
            if (component == null) {
                component = ZOHOCreator.currentComponent
            }
        }
        viewModel!!.zcApp = ZOHOCreator.currentApplication
        // The cast throws ClassCastException if the argument holds a Parcelable of another type; a
        // null still passes through.
        viewModel!!.zcComponent = component as ZCComponent?
        initializeOpenUrlInterceptor(viewModel)
        if (viewModel!!.zcApp != null && viewModel!!.zcComponent != null) {
            // The count view model comes from the activity's ViewModelProvider, so fragments in
            // the same activity share one record count. It is attached only when both the app and
            // the component are known.
            viewModel!!.setRecordsCountViewModel(ViewModelProvider(mActivity!!).get<RecordsCountViewModel>(RecordsCountViewModel::class.java))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in mFragmentView because onCreateOptionsMenu hands the root view to the container
        // helper.
        val fragmentView = getFragmentView(inflater, container, savedInstanceState)
        mFragmentView = fragmentView
        return fragmentView
    }

    /**
     * Subclasses supply the root layout. It should contain reportcache_refreshnow_layout if the
     * cache refresh banner is to appear.
     */
    abstract fun getFragmentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cacheRefreshView = view.findViewById<View>(R.id.reportcache_refreshnow_layout)
        // A clickable view consumes touches, so taps on the banner do not reach the board
        // underneath.
        cacheRefreshView?.isClickable = true
        cacheRefreshView?.isEnabled = true

        // Without a component nothing is observed or fetched, and the view stays as inflated.
        val zcComponent = viewModel!!.zcComponent ?: return
        fragmentContainerUIBuilderImpl = if (fragmentContainerUIBuilderImpl != null) fragmentContainerUIBuilderImpl else provideFragmentContainerHelper(zcComponent)
        // Must come after the helper is assigned, because getCustomProperties asks that helper
        // first.
        customProperties = getCustomProperties(reportProperties)
        fragmentContainerUIBuilderImpl?.onFragmentViewCreated(view, view.parent as? ViewGroup)
        fragmentContainerUIBuilderImpl?.configureTitleView(zcComponent.componentName)

        val activityIntent = mActivity!!.intent
        var isViewReadyForDisplay = false
        var isViewAlreadyFetched = false
        var isFetchedViewFromCache = false
        var isForceLoadOfflineView = false
        // Offline loading is allowed if either the launching intent's ISCACHED extra or the
        // IS_OFFLINE_VIEW_CAN_LOAD argument is true.
        var isOfflineViewCanLoad = activityIntent.getBooleanExtra("ISCACHED", false)
        val bundle = arguments
        if (bundle != null) {
            isViewAlreadyFetched = bundle.getBoolean("IS_VIEW_ALREADY_FETCHED", false)
            isFetchedViewFromCache = bundle.getBoolean("IS_FETCHED_VIEW_FROM_CACHE", false)
            isForceLoadOfflineView = bundle.getBoolean("IS_FORCE_LOAD_OFFLINE_VIEW", false)
            isOfflineViewCanLoad = isOfflineViewCanLoad || bundle.getBoolean("IS_OFFLINE_VIEW_CAN_LOAD", false)
        }
        // A missing application also stops setup here, before any observer is registered.
        if (viewModel!!.zcApp == null) {
            return
        }
        // Observers are registered before any value is posted or fetched below, so the first
        // result has a receiver.
        registerObservers(view)

        val asyncProperties = viewModel.asyncProperties { }
        ZCComponentUtil.customizeLoadingUIForComponent(view, zcComponent, asyncProperties)
        // reportToLoad takes priority. The global current view is used only when the arguments say
        // the report was already fetched.
        val report: ZCReport? = reportToLoad ?: if (isViewAlreadyFetched) ZOHOCreator.currentView else null
        // Reuse happens only while reportLiveData is empty. After a configuration change the
        // retained view model still holds its value, and LiveData re-delivers it to the new
        // observer instead of posting it again.
        if (isViewAlreadyFetched && report != null && viewModel!!.reportLiveData.value == null) {
            handleResourceStatusUpdate(view, Resource.loading<Any>(asyncProperties))
            val zcReportObjectHolder = ReportBaseViewModel.ReportObjectHolder(report, false, isFetchedViewFromCache)
            if (isFetchedViewFromCache) {
                isShowingCachedView = true
                // action id 7003 marks a report shown from the cache
                asyncProperties.actionID = 7003
            }
            val recordsCountLiveData = viewModel!!.recordCountLiveData
            // Copies the shared count unless it is still loading. A count of 42 becomes
            // totalNoOfRecords 42; a missing value gives -1, which the count observer reads as
            // unknown and uses to start its loading animation.
            if (recordsCountLiveData.value?.status !== ResourceStatus.LOADING) {
                zcReportObjectHolder.report.totalNoOfRecords = recordsCountLiveData.value?.data ?: -1
            }
            // postValue delivers on the main thread after this method returns.
            // isViewReadyForDisplay then stops the fetch branch below.
            viewModel!!.reportLiveData.postValue(Resource.success(zcReportObjectHolder, asyncProperties))
            isViewReadyForDisplay = true
        }
        // Offline details are configured before either fetch so that the cache check below can use
        // them.
        viewModel!!.configureOfflineDetailsForComponent(zcComponent, isOfflineViewCanLoad, isForceLoadOfflineView)
        if (!isViewReadyForDisplay && viewModel!!.reportLiveData.value == null) {
            // Cache loads are tagged 7003 like reused cached reports, so the report observer will
            // schedule a background network refresh.
            if (ZCOfflineUtil.shouldLoadFromCache(zcComponent)) {
                isShowingCachedView = true
                asyncProperties.actionID = 7003
                viewModel!!.fetchReportFromCache(zcComponent, ZCBaseUtil.isNetworkAvailable(mActivity!!), asyncProperties)
            } else {
                viewModel!!.fetchReportFromNetwork(zcComponent, ZCBaseUtil.isNetworkAvailable(mActivity!!), asyncProperties)
            }
        }
    }

    protected open fun registerObservers(rootView: View) {
        // Record count observer. The count is written into the model only once it is no longer
        // loading, and the footer text is refreshed on every emission. The loading animation
        // starts only when the report's count is still the unknown value -1.
        viewModel!!.recordCountLiveData.observe(getViewLifecycleOwner(), Observer { dataResource ->
            val zcReport = viewModel!!.reportFromLiveData

            if (dataResource!!.status !== ResourceStatus.LOADING) {
                viewModel!!.updateRecordsCountInModel(dataResource.data)
            }
            reportFooterMenuLayoutBuilder?.updateRecordsCount()
            val status = dataResource.status
            if (status === ResourceStatus.LOADING) {
                if (zcReport != null && zcReport.totalNoOfRecords == -1) {
                    reportFooterMenuLayoutBuilder?.initiateRecordCountLoadAnimation()
                }
            } else {
                reportFooterMenuLayoutBuilder?.endRecordCountLoadAnimation()
            }
        })

        viewModel!!.reportLiveData.observe(getViewLifecycleOwner(), Observer { reportObjectHolderResource ->
            val isFromCache = reportObjectHolderResource!!.asyncProperties.actionID == 7003
            if (reportObjectHolderResource.status === ResourceStatus.SUCCESS) {
                val holder = reportObjectHolderResource.data!!
                // The UI work is deferred until the layout builder and action handler exist,
                // because performReportUpdate and later record taps depend on them.
                this@KanbanReportBaseFragment.updateReportAsync(holder) {
                    val component = viewModel!!.zcComponent!!
                    handleResourceStatusUpdate(rootView, reportObjectHolderResource)
                    performReportUpdate(reportObjectHolderResource.data!!.report, component)
                    // Only the first successful non-cache load stores objects for the notification
                    // flow and opens the component's open-URL list, so a refresh does not open
                    // them again.
                    if (!isFromCache && !viewModel!!.isInitialFetchCompleted) {
                        ZCBaseUtil.storeZCObjectsForNotificationFlow(mActivity)
                        if (viewModel!!.zcComponent != null && !viewModel!!.zcComponent!!.openUrlList.isEmpty()) {
                            ZCBaseUtil.openUrl("", mActivity, this@KanbanReportBaseFragment, null,
                                    ZCOpenUrl.WindowType.NEW_WINDOW, "", 25, viewModel!!.zcComponent!!.openUrlList)
                        }
                    }
                    if (isFromCache) {
                        // A cached result is always followed by a network fetch that later
                        // replaces it.
                        this@KanbanReportBaseFragment.initiateBackgroundRefresh()
                    }
                    // The last flag is true only for the first network result. A cache load passes
                    // false and leaves the fetch incomplete, the network reload that follows
                    // passes true and marks it complete, and later reloads pass false.
                    dispatchReportLoadedState(mActivity, viewModel!!.reportFromLiveData, null, !isFromCache && !viewModel!!.isInitialFetchCompleted)
                    viewModel!!.isInitialFetchCompleted = !isFromCache
                }
            } else {
                // Loading and error share the default screen handling. Only ERROR reports a load
                // outcome and updates the initial-fetch flag.
                handleResourceStatusUpdate(rootView, reportObjectHolderResource)
                if (reportObjectHolderResource.status === ResourceStatus.ERROR) {
                    dispatchReportLoadedState(mActivity, null, reportObjectHolderResource.zcException,
                            !isFromCache && !viewModel!!.isInitialFetchCompleted)
                    viewModel!!.isInitialFetchCompleted = !isFromCache
                }
            }
        })

        // Refresh results go to the subclass with the action ID that started them, so it can tell
        // why the refresh happened.
        viewModel!!.reportRefreshEvent.observerEvent(viewLifecycleOwner) { report ->
            handleResourceStatusUpdate(rootView, report)
            if (report.status === ResourceStatus.SUCCESS) {
                updateUIAfterReportRefresh(viewModel!!.zcReport, report.asyncProperties.actionID)
            }
        }

        // Result of moving a record by drag and drop. A failure is shown in a dialog, and the
        // subclass hook receives true only when its OK button is tapped. A success calls the hook
        // with false at once.
        viewModel!!.recordUpdateEvent.observerEvent(viewLifecycleOwner) { statusTaskResponse ->
            handleResourceStatusUpdate(rootView, statusTaskResponse)
            if (statusTaskResponse.status === ResourceStatus.SUCCESS) {
                val statusResponse = statusTaskResponse.data

                if (statusResponse == null || statusResponse.isError) {
                    var message = ZCViewUtil.getMessage(mActivity, viewModel!!.zcReport, R.string.kanban_drop_recordupdate_failed)
                    if (statusResponse != null && statusResponse.isError) {
                        // Chooses the message. A status containing "*" gives the invalid-entries
                        // text. "a,b,c" gives "b,c", everything after the first comma. A status
                        // with a single part uses mainErrorMessage, or the raw status if that
                        // message is blank.
                        val statusMsgs = statusResponse.status.split(",").toTypedArray()
                        if (statusResponse.status.contains("*")) {
                            message = mActivity!!.getResources().getString(R.string.form_submit_invalidentries)
                        } else {
                            message = statusResponse.mainErrorMessage
                            if (statusMsgs.size > 1) {
                                message = statusResponse.status.substring(statusMsgs[0].length + 1)
                            } else if (message.isBlank()) {
                                message = statusResponse.status
                            }
                        }
                    }
                    val alertDialog = ZCBaseUtil.showAlertDialog(mActivity, message, "")
                    val btnOK = ZCBaseUtil.getAlertDialogButton(alertDialog, AlertDialog.BUTTON_POSITIVE)
                    btnOK.setOnClickListener {
                        alertDialog.dismiss()
                        onDroppedRecordUpdateCompleted(true)
                    }
                } else {
                    onDroppedRecordUpdateCompleted(false)
                }
            }
        }

        // Action results from executeReportActionAsync are redrawn from the in-memory report,
        // without a network refresh.
        viewModel!!.actionResultEvent.observerEvent(viewLifecycleOwner) { actionViewModelHolderResource ->
            handleResourceStatusUpdate(rootView, actionViewModelHolderResource)
            if (actionViewModelHolderResource.status === ResourceStatus.SUCCESS) {
                val actionUIHolder = actionViewModelHolderResource.data
                if (actionUIHolder != null) {
                    handleActionAfterExecutingZCAction(actionUIHolder, false)
                }
            }
        }

        // On success, passes both parts of the pair to ZCBaseUtil so open URLs can target other
        // applications.
        viewModel!!.getSectionsFetchEvent().observerEvent(viewLifecycleOwner) { resourceAsyncPropertiesPair ->
            handleResourceStatusUpdate(rootView, resourceAsyncPropertiesPair)
            if (resourceAsyncPropertiesPair.status === ResourceStatus.SUCCESS) {
                val sectionsHolder = resourceAsyncPropertiesPair.data
                if (sectionsHolder != null) {
                    ZCBaseUtil.setCurrentComponentForOpenUrlOtherApps(sectionsHolder.second, mActivity, sectionsHolder.first)
                }
            }
        }
    }

    /**
     * Default screen handling runs first, then the container helper gets the same resource so it
     * can update its own views.
     */
    fun handleResourceStatusUpdate(view: View, resource: Resource<*>) {
        doDefaultScreenHandlingForResource(mActivity, view, resource)
        fragmentContainerUIBuilderImpl?.onResourceStatusUpdate(resource)
    }

    /**
     * Launched in the view lifecycle scope. If the view is destroyed before the layout model is
     * built, the coroutine is cancelled and func never runs. Menu actions are trimmed before the
     * builders see the report.
     */
    private fun updateReportAsync(holder: ReportBaseViewModel.ReportObjectHolder<ZCReport>, func: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            ensureHeaderMenuActions(holder.report)
            recordItemLayoutBuilder = buildLayoutBuilder(holder.report)
            reportActionHandler = provideActionHandler(holder.report)
            func()
        }
    }

    /**
     * Removes every navigation menu action except ADD in place on the report object. The
     * iterator's remove avoids a ConcurrentModificationException.
     */
    open fun ensureHeaderMenuActions(report:ZCReport) {
        val headerMenuAction = report.navigationMenuAction
        if (headerMenuAction != null) {
            val iterator = headerMenuAction.actions.iterator()
            while (iterator.hasNext()) {
                val action = iterator.next()
                if (action.type !== ZCActionType.ADD) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * The fragment acts as both UI helper and client interceptor for the handler.
     */
    private fun provideActionHandler(report: ZCReport): ReportActionHandler {
        val reportActionHandler = ReportActionHandler(mActivity, this, viewModel!!.zcComponent, report, this)
        reportActionHandler.clientInterceptor = this
        return reportActionHandler
    }

    /**
     * Building the layout model can be slow, so it runs on Dispatchers.IO. withContext hands the
     * finished builder back to the caller's main-thread coroutine.
     */
    private suspend fun buildLayoutBuilder(report: ZCReport): RecordItemLayoutBuilder {
        return withContext(Dispatchers.IO) {
            val zcKanbanReportItemLayoutBuilder = RecordItemLayoutBuilder(mActivity, report, 1)
            zcKanbanReportItemLayoutBuilder.buildLayoutModel()
            zcKanbanReportItemLayoutBuilder
        }

    }


    internal fun initiateBackgroundRefresh() {
        // Registered with the fragment as lifecycle owner rather than the view, so the result is
        // still observed while the view is being recreated.
        viewModel!!.updatedReport.observerEvent(this) { resource: Resource<ZCReport> ->
            val asyncProperties = viewModel.asyncProperties { }
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    // Shows the helper's loading state and raises the banner above the board while
                    // the fetch runs.
                    fragmentContainerUIBuilderImpl?.onResourceStatusUpdate(Resource.loading<Any>(asyncProperties))
                    cacheRefreshView?.let {
                        it.visibility = View.VISIBLE
                        it.bringToFront()
                    }
                }
                ResourceStatus.SUCCESS -> {
                    val newReport = resource.data
                    // The new report is applied only while the fragment is attached. It goes
                    // through reportLiveData, so the report observer redraws the board and
                    // notifies other observers.
                    if (activity != null) {
                        ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView!!)
                        if (newReport != null && isAdded) {
                            isShowingCachedView = false
                            viewModel!!.reportLiveData.setValue(Resource.success(ReportBaseViewModel.ReportObjectHolder<ZCReport>(newReport, false), asyncProperties))
                            ZCViewUtil.notifyReportUpdateObservers(newReport)
                        }
                    }
                }
                ResourceStatus.ERROR -> {
                    ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView!!)
                    // A failed refresh becomes a failure in reportLiveData, so the report observer
                    // shows the error and reports the load outcome.
                    viewModel!!.reportLiveData.setValue(Resource.failure<ReportBaseViewModel.ReportObjectHolder<ZCReport>>(resource.zcException!!, asyncProperties))
                }
            }
        }
        // Starts the fetch whose states the observer above handles.
        viewModel!!.executeReportFetchTask()
    }


    /**
     * The menu is built only after a report is loaded and a container helper exists. The call then
     * requires zcApp and zcComponent to be non-null.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        val zcReport = viewModel!!.reportFromLiveData
        if (zcReport != null) {
            if (fragmentContainerUIBuilderImpl != null) {
                fragmentContainerUIBuilderImpl!!.onCreateOptionsMenu(menu, menuInflater, viewModel!!.zcApp!!, viewModel!!.zcComponent!!, zcReport, mFragmentView, fragmentHelper)
            }
        }
    }

    /**
     * Uses the activity-style helper for the default activity container or when
     * IS_ACTIVITY_CONTAINER is set, and the embedded helper for the default embed container. Any
     * other container type gets null.
     */
    protected open fun provideFragmentContainerHelper(zcComponent: ZCComponent): KanbanReportFragmentContainerUIBuilderHelper? {
        return if (viewContainer.type === ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER || arguments?.getBoolean("IS_ACTIVITY_CONTAINER", false) == true) {
            KanbanReportActivityContainerUIBuilderHelperImpl(mActivity, this)
        } else if (viewContainer.type === ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            KanbanReportEmbedContainerUIBuilder(mActivity, this, zcComponent)
        } else null
    }

    /**
     * Applies isActionsEnabled to every item and to each item's action view. An action view would
     * not follow its item's enabled state by itself.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        var index = 0
        val size = menu.size()
        while (index < size) {
            val menuItem = menu.getItem(index)
            menuItem.isEnabled = isActionsEnabled
            menuItem.actionView?.setEnabled(isActionsEnabled)
            index++
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Always invalidates the menu, so onPrepareOptionsMenu reapplies the disabled state.
     */
    protected fun disableActions() {
        isActionsEnabled = false
        mActivity!!.invalidateOptionsMenu()
    }

    /**
     * Enables or disables a view and, for a ViewGroup, every descendant through recursion.
     */
    protected fun setEnabledPropertyForView(view: View?, enable: Boolean) {
        if (view != null) {
            if (view is ViewGroup) {
                view.setEnabled(enable)
                for (index in 0 until view.childCount) {
                    setEnabledPropertyForView(view.getChildAt(index), enable)
                }
                return
            }
            view.setEnabled(enable)
        }
    }

    /**
     * Invalidates only when the state actually changes, which avoids redundant menu rebuilds.
     */
    protected fun enableActions() {
        if (!isActionsEnabled) {
            isActionsEnabled = true
            mActivity!!.invalidateOptionsMenu()
        }
    }

    /**
     * Pages in the clicked column plus nearby columns that are not yet fetched. It walks outward
     * one step at a time, checking the next column before the previous one, and stops at four
     * columns. With six unfetched columns and index 2 clicked, the batch is 2, 3, 1, 4.
     */
    override fun loadMoreKanbanColumns(loadMoreItemInColumn: ZCKanbanColumn) {
        val kanbanColumns = viewModel!!.zcReport.kanbanColumns
        var kanbanColumnForLoadMoreIndex = kanbanColumns!!.indexOf(loadMoreItemInColumn)
        val columnsToLoadMore: MutableList<ZCKanbanColumn> = ArrayList()
        // fetch state 7011: loading, 7010: not yet fetched
        loadMoreItemInColumn.columnFetchState = 7011
        columnsToLoadMore.add(loadMoreItemInColumn)
        for (itemIndex in 1 until kanbanColumns!!.size) {
            var previousIndex: Int
            var nextIndex: Int
            var previousColumn: ZCKanbanColumn? = null
            var nextColumn: ZCKanbanColumn? = null
            previousIndex = kanbanColumnForLoadMoreIndex - itemIndex
            if (previousIndex >= 0) {
                previousColumn = kanbanColumns[previousIndex]
            }
            nextIndex = kanbanColumnForLoadMoreIndex + itemIndex
            if (nextIndex < kanbanColumns.size) {
                nextColumn = kanbanColumns[nextIndex]
            }
            if (nextColumn != null && nextColumn.columnFetchState == 7010) {
                // The size check comes before adding, so the loop breaks as soon as a fifth
                // eligible column is found.
                if (columnsToLoadMore.size >= 4) {
                    break
                }
                nextColumn.columnFetchState = 7011
                columnsToLoadMore.add(nextColumn)
            }
            if (previousColumn != null && previousColumn.columnFetchState == 7010) {
                if (columnsToLoadMore.size >= 4) {
                    break
                }
                previousColumn.columnFetchState = 7011
                columnsToLoadMore.add(previousColumn)
            }
        }
        val asyncProperties = viewModel.asyncProperties { }
        // Passes the cached-view flag so the view model knows the board currently shows cached
        // data.
        viewModel!!.loadMoreKanbanColums(columnsToLoadMore, asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity!!), isShowingCachedView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no attached activity, the held activity reference is finished instead.
        if (activity == null) {
            mActivity!!.finish()
            return
        }
        val fragmentContainer = fragmentContainer
        // The container, then script-action handling, may consume the result first. Only
        // unconsumed results reach the request-code branches.
        if (fragmentContainer != null && fragmentContainer.interceptOnActivityResult(requestCode, resultCode, data)) {
            return
        }

        if (ZCReportUIUtil.handleScriptActionsInReport(mActivity, this, requestCode, resultCode, data, viewModel!!)) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)

        // These codes restore the global current component and view before refreshing. The refresh
        // is skipped when the result marks a cancelled open URL and is not RESULT_OK.
        if (requestCode == 21 || requestCode == 25) {

            ZOHOCreator.currentComponent = viewModel!!.zcComponent
            ZOHOCreator.currentView = viewModel!!.reportFromLiveData
            if (data != null && data.getBooleanExtra("isCancelledOpenUrl", false) && resultCode != Activity.RESULT_OK) {
                return
            }
            onReportDataChangeActionCompleted()
            initiateReportRefresh()
            return
        } else if (requestCode != 10) {
            // These codes report a data change and refresh only on RESULT_OK.
            if (requestCode == 15 || requestCode == 16) {
                if (resultCode == Activity.RESULT_OK) {
                    onReportDataChangeActionCompleted()
                    initiateReportRefresh()
                }
                return
            } else if (requestCode == 11 || requestCode == 13 || requestCode == 22) {
                if (resultCode == Activity.RESULT_OK) {
                    initiateReportRefresh()
                }
                return
            } else {
                return
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // When asked, the returned intent is launched and this activity finishes. Otherwise
            // the board is redrawn from the in-memory report without a network fetch.
            if (data != null && data.getBooleanExtra("OPENURL_AND_FINISH_THIS", false)) {
                startActivity(data)
                mActivity!!.finish()
            } else {
                onReportDataChangeActionCompleted()
                updateUIAfterReportRefresh(viewModel!!.zcReport)
            }
            return
        } else {
            updateUIAfterReportRefresh(viewModel!!.zcReport)
            return
        }
    }

    override fun reloadComponent() {
        initiateReportRefresh()
    }

    /**
     * Adds the offline open URLs to the component before reloading, and always reports the refresh
     * as handled.
     */
    override fun handleScriptRefresh(openUrlListForOfflineMode: List<ZCOpenUrl>?): Boolean {
        val zcComponent = viewModel!!.zcComponent
        zcComponent?.addOpenUrlList(openUrlListForOfflineMode)
        reloadComponent()
        return true
    }

    private fun handleActionAfterExecutingZCAction(actionUIHolder: KanbanReportZCActionUIHolder,
                                                   isNetworkRefreshNeeded: Boolean) {
        // A single record counts as 0 rows and several records count as their number: three ids
        // give 3, one id gives 0.
        val totalRowsAffectedByAction = if (actionUIHolder.recordIds.size > 1) actionUIHolder.recordIds.size else 0
        ZCReportUIUtil.handleActionResponse(mActivity, this, viewModel!!.zcReport, actionUIHolder.action.type,
                totalRowsAffectedByAction, actionUIHolder.actionResult!!,
                object : ZCReportUIUtil.HandleActionHandlingCallback {

                    override fun onSuccessBtnClick(isActionCancelled: Boolean, shouldOpenUrl: Boolean) {
                        // Ignores the tap if the fragment was detached while the dialog was open,
                        // or if the action was cancelled.
                        if (!isAdded) {
                            return
                        }
                        if (isActionCancelled) {
                            return
                        }
                        onReportDataChangeActionCompleted()
                        // The action-result observer passes false, so that path redraws from the
                        // in-memory report.
                        if (!isNetworkRefreshNeeded) {
                            updateUIAfterReportRefresh(viewModel!!.zcReport)
                        } else {
                            val asyncProperties = viewModel.asyncProperties { }
                            initiateReportRefresh(asyncProperties)
                        }
                    }

                    override fun beforeExecutingOpenUrl() {

                    }

                    override fun isFromHtmlView(): Boolean = false
                })
    }


    /**
     * Kanban boards offer no bulk selection, so this does nothing.
     */
    override fun showOptionForBulkSelection(action: ZCAction) {}

    /**
     * Throws if called before the first successful report has been processed.
     */
    override fun getRecordItemLayoutBuilder(): RecordItemLayoutBuilder {
        return recordItemLayoutBuilder!!
    }

    override fun getReportActionHandler(): ReportActionHandler {
        return reportActionHandler!!
    }

    /**
     * Shows a loader whose text depends on the action type, then runs the action in the view
     * model. The result arrives through actionResultEvent.
     */
    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        val asyncProperties = viewModel.asyncProperties {
            loaderType = 999
            loaderText = ZCReportUIUtil.getLoaderMessageForAction(mActivity, viewModel!!.zcReport, action.type)
        }
        viewModel!!.executeAction(action, records, asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity!!))
    }

    /**
     * Actions without records do nothing here; only the overload with records runs.
     */
    override fun executeReportActionAsync(action: ZCAction) {}

    override fun executeReportUIActionAsync(action: ReportUIAction, uiActionInfo: UIActionInfo) {
        super<ReportActionClientUIHelper>.executeReportUIActionAsync(action, uiActionInfo)
    }

    /**
     * The source and target columns are stored on the report itself, because the view model call
     * receives only the async properties and the network flag. The result arrives through
     * recordUpdateEvent.
     */
    internal fun updateRecordOnDrop(fromKanbanColumn: ZCKanbanColumn, toKanbanColumn: ZCKanbanColumn, asyncProperties: AsyncProperties) {
        val zcReport = viewModel!!.zcReport
        zcReport.fromKanbanColumnForUpdate = fromKanbanColumn
        zcReport.toKanbanColumnForUpdate = toKanbanColumn
        viewModel!!.updateRecordOnDrop(asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity!!))
    }

    /**
     * Receives true when the drop update failed and the user dismissed the error with OK, and
     * false when it succeeded.
     */
    abstract fun onDroppedRecordUpdateCompleted(isErrorOccurredOnRecordUpdate: Boolean)

    /**
     * Falls back to fresh default async properties when none are given.
     */
    protected fun  initiateReportRefresh(asyncProperties: AsyncProperties?= null) {
        viewModel!!.refreshReport(
                asyncProperties ?: viewModel.asyncProperties { },
                ZCBaseUtil.isNetworkAvailable(mActivity))
            }

    /**
     * actionId is -1 when the redraw was not caused by a refresh event that carries an action ID.
     */
    abstract fun updateUIAfterReportRefresh(refreshedReport: ZCReport, actionId: Int = -1)

    override fun getListViewModelHelperClass(): String? {
        return ListViewModelHelperForKanbanReport::class.qualifiedName
    }

    /**
     * Returns the record's index in the current Kanban column. That index is -1 when the record is
     * not there. The inherited lookup is used only when there is no current column or it has no
     * record list.
     */
    override fun getCurrentRecordPositionInDetailView(report: ZCReport, currentRecord: ZCRecord): Int {
        val selectedColumnPosition =
                viewModel!!.zcReport.currentKanbanColumn?.records?.indexOf(currentRecord)
        if (selectedColumnPosition != null) {
            return selectedColumnPosition
        }
        return super<ReportActionClientUIHelper>.getCurrentRecordPositionInDetailView(report, currentRecord)
    }

    /**
     * Prefers the container helper's properties and casts them, which throws if they are another
     * type. Without a helper, or when the helper returns null, fresh defaults are created.
     */
    open fun getCustomProperties(properties: ReportProperties?): KanbanReportCustomProperties {
        val customProperties = fragmentContainerUIBuilderImpl?.getReportCustomProperties(reportProperties)
        return if (customProperties != null) customProperties as KanbanReportCustomProperties else KanbanReportCustomProperties(mActivity)
    }

    /**
     * Empty hook for subclasses to override.
     */
    open fun onReportUpdated() {}


    /**
     * Called on the main thread after the layout builder and action handler have been rebuilt for
     * this report.
     */
    abstract fun performReportUpdate(updatedReport: ZCReport, zcComponent: ZCComponent)

    override fun customizeIntentDataForAction(uiIntent: Intent, zcAction: ZCAction) {
        super<ReportActionClientInterceptor>.customizeIntentDataForAction(uiIntent, zcAction)
    }


    override fun getContainerFragment(): ZCFragment {
        return this
    }

    /**
     * Returns false, so the fragment never claims an action itself.
     */
    override fun handleAction(zcAction: ZCAction): Boolean {
        return false
    }

    override fun handleAction(incomingAction: ZCAction, records: List<ZCRecord>): Boolean {
        return false
    }

    /**
     * Dispatches the data-change event only when a report is loaded.
     */
    protected open fun onReportDataChangeActionCompleted() {
        val report = viewModel!!.reportFromLiveData
        if (report != null) {
            dispatchReportDataChangeActionEvent(mActivity, report)
        }
    }


    /**
     * Menu-side helper with no bulk actions. A click executes the action through the current
     * handler, and does nothing while the handler is null.
     */
    private inner class KanbanReportFragmentHelperImpl : ReportFragmentHelper {

        override fun getBulkActionIfBulkAction(): ZCAction? {
            return null
        }

        override fun onClickForActionExecution(action: ZCAction) {
            reportActionHandler?.executeAction(action)
        }

        override fun onClickForBulkActionExecutionAfterSelection(bulkAction: ZCAction) {

        }
    }
}

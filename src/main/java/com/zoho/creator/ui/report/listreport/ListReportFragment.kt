/*
 * Shows a report's records as a scrolling list, fetched from the network or from a cache, and runs
 * pull to refresh, paging, bulk selection, the footer menu and action results around that list.
 * onCreate binds a fragment-scoped ListReportViewModel to an application and component.
 * onViewCreated finds the views, wires listeners, attaches LiveData observers and starts the first
 * fetch. A successful report goes through performReportUpdate, and every record change ends in
 * performActionsAfterRecordsUpdate, which syncs adapter, empty state, bottom bar and record count.
 * The actionID in each AsyncProperties tells the observers which kind of fetch produced a result.
 */
package com.zoho.creator.ui.report.listreport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.OfflineServiceClientCallback
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.RecordListAdapterHeaderFooterImpl
import com.zoho.creator.ui.report.base.RecordsCountViewModel
import com.zoho.creator.ui.report.base.ReportFooterMenuLayoutBuilder
import com.zoho.creator.ui.report.base.ZCReportDelegate
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ListReportZCActionUIHolder
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentHelper
import com.zoho.creator.ui.report.listreport.viewmodels.ListReportViewModel

open class ListReportFragment : AbstractListReportFragment<ListReportCustomProperties>(),
    ReportActionClientUIHelper, OfflineServiceClientCallback {

    /**
     * Passed to the container builder's onCreateOptionsMenu; its answers come from the adapter's
     * bulk state each time they are asked, so the menu reflects the current selection mode.
     */
    private val fragmentHelper = ListReportFragmentHelperImpl()

    /**
     * Every lateinit view below is assigned only in onViewCreated, after its check that the view
     * model has an application; reading any of them before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shadowView: View
    private lateinit var footerMenuLayout: LinearLayout
    private lateinit var footerMenuParentLayout: RelativeLayout

    private lateinit var ziaSearchButton: TextView
    private lateinit var noRecordsTextView: ZCCustomTextView
    private lateinit var backToTopLayout: FrameLayout

    private lateinit var cacheRefreshView: View
    /**
     * Starts disabled; the scroll listener enables it only while pull to refresh is on and the
     * first item is fully visible, and leaves it alone while a refresh is spinning.
     */
    lateinit var swiperefreshview: SwipeRefreshLayout
    private lateinit var noRecordsLayout: LinearLayout
    private lateinit var fragmentContainerView: LinearLayout
    private lateinit var fragmentContainerParentLayout: RelativeLayout

    /**
     * Assigned in onCreate before its early return, so the zcComponent getter and the zcApp check
     * in onViewCreated always find it initialised once onCreate has run.
     */
    lateinit var viewModel: ListReportViewModel
    /**
     * Set only by performReportUpdate, so it is null until the first successful report; readers
     * test it with "is RecordListAdapterHeaderFooterImpl", which is false while null, so footer
     * state changes are skipped before then.
     */
    protected var headerFooterImpl: CustomRecyclerViewHeaderFooterHelper? = null
        private set

    private lateinit var bulkSelectionLayout : RelativeLayout
    private lateinit var bulkSelectionSelectAllButton: CheckBox
    private lateinit var bulkSelectionSelectAllButtonLayout: LinearLayout
    private lateinit var bulkSelectionRecordsCountView: ZCCustomTextView

    /**
     * Rebuilt for each successful report in performReportUpdate; until then the safe calls on it
     * do nothing, so record count updates that arrive early have no visible effect.
     */
    private var reportFooterMenuLayoutBuilder: ReportFooterMenuLayoutBuilder? = null
    /**
     * Makes onReportUpdated notify the report event listeners only once per fragment instance,
     * even though every successful report calls it.
     */
    private var isInitialLoadingCompleted = false
    /**
     * Kept across view recreation by the elvis in onViewCreated, so
     * provideFragmentContainerUIBuilderImpl runs only while this is null; it stays null for
     * container types that method does not handle, and then every container call below is skipped.
     */
    private var containerUIBuilderHelperImpl: ListReportFragmentContainerUIBuilderHelper<ListReportCustomProperties>? = null

    /**
     * Returns null until onCreate has assigned viewModel, so callbacks such as onJobFinished can
     * read it without checking initialisation themselves.
     */
    protected val zcComponent: ZCComponent?
        get() {
            return if (this::viewModel.isInitialized) {
                viewModel.zcComponent
            } else {
                null
            }
        }


    /**
     * Adds nothing to the OfflineServiceClientCallback default; the qualified super names which
     * supertype's body runs.
     */
    override fun onInitializedFromDB() {
        super<OfflineServiceClientCallback>.onInitializedFromDB()
    }

    override fun onJobCancelled(application: ZCApplication, component: ZCComponent) {
        super<OfflineServiceClientCallback>.onJobCancelled(application, component)
    }


    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so a report it already holds survives view
        // recreation and is replayed to the observers attached in onViewCreated.
        viewModel = ViewModelProviders.of(this).get(ListReportViewModel::class.java)
        // When the app's static objects were cleared, everything below is skipped; for a fresh
        // view model zcApp then stays null and onViewCreated returns at its zcApp check.
        if (ZOHOCreator.isAppStaticObjectsCleared) return
        setHasOptionsMenu(true)
        val uiHelper = ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java)
        // Registration lets onJobFinished reach this fragment; onDestroy removes it again.
        uiHelper.registerOfflineServiceCallback(this)

        viewModel.zcApp = ZOHOCreator.currentApplication
        // An explicitly supplied componentToLoad wins over the globally current component.
        if (componentToLoad != null) {
            viewModel.zcComponent = componentToLoad!!
        } else{
            viewModel.zcComponent = ZOHOCreator.currentComponent
        }

        // RecordsCountViewModel comes from the activity's ViewModelProvider, so it is shared by
        // fragments in the same activity; it is wired only when both the application and component
        // are known.
        if (viewModel.zcApp != null && viewModel.zcComponent != null) {

            val recordsCountViewModel =
                ViewModelProvider(mActivity).get(RecordsCountViewModel::class.java)
            viewModel.setRecordsCountViewModel(recordsCountViewModel)
        }

        initializeOpenUrlInterceptor(viewModel)
    }


    open override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return LayoutInflater.from(mActivity)
            .inflate(R.layout.fragment_listreport_layout, container, false);
    }


    open override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // A null application means onCreate bailed out; returning here leaves every lateinit view
        // unassigned, so nothing below may run.
        if (viewModel.zcApp == null) {
            return
        }

        val args = this.arguments
        // Throws if the activity supplies no theme; the theme's primary text colour is used for
        // the select-all label.
        val androidTheme = mActivity.getZCAndroidTheme()!!
        fragmentContainerParentLayout = view.findViewById(R.id.fragment_container_parent_layout)
        fragmentContainerView = view.findViewById(R.id.fragment_container_view)
        val progressbarLayout: RelativeLayout = view.findViewById(R.id.relativelayout_progressbar);
        noRecordsLayout = view.findViewById(R.id.no_records_msg_container);
        footerMenuParentLayout = view.findViewById(R.id.footer_menu_parent_layout);
        footerMenuLayout = view.findViewById(R.id.footer_menu_layout);
        shadowView = view.findViewById(R.id.footer_menu_shadow_view);
        swiperefreshview = view.findViewById(R.id.swiperefreshview);
        noRecordsTextView = view.findViewById(R.id.textview_to_display_no_records_available);
        backToTopLayout = view.findViewById(R.id.back_to_top_layout);
        bulkSelectionLayout = view.findViewById(R.id.bulk_selection_info_layout);
        bulkSelectionSelectAllButtonLayout = view.findViewById(R.id.bulk_selection_select_all_button_layout)
        bulkSelectionSelectAllButton = view.findViewById(R.id.bulk_selection_select_all_button)
        bulkSelectionRecordsCountView = view.findViewById(R.id.bulk_selection_count_view)
        cacheRefreshView = view.findViewById(R.id.reportcache_refreshnow_layout)
        ziaSearchButton = view.findViewById(R.id.zia_search_button)


        (bulkSelectionSelectAllButtonLayout.findViewById(R.id.bulk_selection_select_all_button_text) as ZCCustomTextView).setTextColor(
            androidTheme.colorPrimaryForText
        )
        bulkSelectionSelectAllButtonLayout.background = ZCBaseUtil.getRippleDrawable(null)


        // The refresh spinner takes the application's theme colour rather than a fixed one.
        swiperefreshview.setColorSchemeColors(
            ZCBaseUtil.getThemeColor(viewModel.zcApp!!.themeColor, mActivity)
        )

        noRecordsTextView.setIsFixedFontSize(false)
        // Enabled later by the scroll listener or once customProperties is known, so a pull cannot
        // start before the report setup below.
        swiperefreshview.isEnabled = false

        // The same dark-mode-aware bottom bar colour is applied to the footer, cache refresh bar
        // and bulk selection bar so they match when they overlap.
        footerMenuParentLayout.background =
            ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.report_bottom_bar_bg_color, R.color.five_percent_white)
        footerMenuLayout.background =
            ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.report_bottom_bar_bg_color, R.color.five_percent_white)
        cacheRefreshView.background =
            ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.report_bottom_bar_bg_color, R.color.five_percent_white)
        bulkSelectionLayout.background =
            ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.report_bottom_bar_bg_color, R.color.five_percent_white)

        swiperefreshview.setOnRefreshListener { pullToRefreshAction() }



        // Runs on every scroll and does three things in order: toggles pull to refresh, starts
        // loading more near the bottom, and shows or hides the back-to-top button.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Both casts assume the list uses a RecordListAdapter and a LinearLayoutManager;
                // any other adapter or manager throws ClassCastException here.
                val adapter = recyclerView.adapter as RecordListAdapter
                val manager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition =
                    manager.findFirstCompletelyVisibleItemPosition()
                // While a refresh is running the swipe layout is left enabled so its spinner is
                // not cut off by scrolling.
                if (!swiperefreshview.isRefreshing) {
                    swiperefreshview.isEnabled =
                        customProperties.isPullToRefreshEnabled && firstVisibleItemPosition == 0
                }
                val report = viewModel.reportFromLiveData
                // -1 when there is no report, so every "recordsCount > 0" test below fails and
                // neither paging nor back-to-top reacts.
                val recordsCount = report?.records?.size ?: -1
                val headerFooterImpl = this@ListReportFragment.headerFooterImpl
                // Paging needs a report with at least one record, no refresh in progress, more
                // pages on the server (isLastReached false) and the list's own header/footer
                // helper installed.
                if (report != null && !swiperefreshview
                        .isRefreshing && recordsCount > 0
                    && !report.isLastReached
                    && headerFooterImpl is RecordListAdapterHeaderFooterImpl
                ) {
                    // Only while the load-more footer is showing and not the error footer; after a
                    // failed page, loading resumes only through the retry click, which switches
                    // the footers back.
                    if (headerFooterImpl.showLoaderForLoadMore
                        && !headerFooterImpl.isNetworkErrorFooterEnabled
                    ) {
                        val lastVisibleItemPosition =
                            manager
                                .findLastCompletelyVisibleItemPosition()
                        val adapterItemCount = adapter.itemCount
                        // Triggers when the very last adapter row is fully visible; with 21
                        // adapter items that is position 20. Repeated scroll events there call
                        // initiateLoadMore again, which returns early while a page is still
                        // loading.
                        if (lastVisibleItemPosition == adapterItemCount - 1) {
                            initiateLoadMore()
                        }
                    }
                }


                if (customProperties.isScrollToTopActionEnabled) {
                    var isSpinnerVisible = false
                    if (headerFooterImpl is RecordListAdapterHeaderFooterImpl
                    ) {
                        // True when the footer row is a loader or a network error message rather
                        // than nothing.
                        isSpinnerVisible = headerFooterImpl.isLoadMoreFooterEnabled
                                || headerFooterImpl.isNetworkErrorFooterEnabled
                    }
                    var isLastVisibleItemPosition = false
                    if (headerFooterImpl is RecordListAdapterHeaderFooterImpl
                    ) {
                        // True once a row past the last record is on screen; with 1 header and 20
                        // records the last record is position 20, so a last visible position of 21
                        // means the footer is showing.
                        isLastVisibleItemPosition =
                            manager.findLastVisibleItemPosition() > headerFooterImpl.getHeaderCount() + recordsCount - 1
                    }
                    // Shows the button once the first item has scrolled away, unless a loader or
                    // error footer is on screen while more pages remain; example: footer visible,
                    // spinner on, isLastReached false gives false and the button is not newly
                    // shown.
                    if (firstVisibleItemPosition > 0
                        && recordsCount > 0
                        && (!isLastVisibleItemPosition || !isSpinnerVisible || report != null && report.isLastReached)
                    ) {
                        if (backToTopLayout.visibility == View.GONE) {
                            backToTopLayout.visibility = View.VISIBLE
                        }
                    } else if (firstVisibleItemPosition == 0 && report != null && recordsCount > 0
                    ) {
                        fadeOutAndHideBackTopLayout(backToTopLayout, report)
                    } else {
                        if (backToTopLayout.visibility != View.GONE) {
                            backToTopLayout.visibility = View.GONE
                        }
                    }
                } else {
                    if (backToTopLayout.visibility != View.GONE) {
                        backToTopLayout.visibility = View.GONE
                    }
                }
            }
        })
        // Brings the button above the list so it is not drawn under the records.
        backToTopLayout.bringToFront()

        view.findViewById<ZCCustomTextView>(R.id.back_to_top_layout_img).setOnClickListener { v ->
            // Jump close to the top first so the smooth scroll stays short
            if ((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 15) {
                recyclerView.scrollToPosition(15)
            }
            // From position 40 the list jumps to 15 and animates only those 15 rows; at 15 or less
            // it animates from where it is.
            recyclerView.smoothScrollToPosition(0)
        }

        // Hidden by default; only performActionsAfterRecordsUpdate shows it, for an empty report
        // with criteria applied.
        ziaSearchButton.visibility = View.GONE
        if (ZCBaseUtil.isZiaSearchEnabled()) {
            ziaSearchButton.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
            ziaSearchButton.text = mActivity.resources.getString(R.string.ziasearch_searchacrossapps)
            ziaSearchButton.background = ZCViewUtil.getZiaSearchButtonRipple(mActivity, ziaSearchButton)
            ziaSearchButton.setOnClickListener { v ->
                val report = viewModel.reportFromLiveData ?: return@setOnClickListener
                ZCViewUtil.doZiaSearch(report)
            }
        }

        // Outside bulk mode the click does nothing; inside it, all records are cleared when all
        // are selected and otherwise all are selected, then rows and the count bar are redrawn.
        bulkSelectionSelectAllButtonLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var adapter  = recyclerView.adapter as RecordListAdapter?
                if (adapter == null) {
                    return
                }
                if (adapter.isBulkActionMode) {
                    adapter.toggleSelectionForAllRecords(!adapter.isAllRecordsSelected())
                    adapter.notifyDataSetChanged()
                    updateBulkSelectionBottomBarLayout()

                }

            }
        })

        // The listeners above are wired even without a component; everything past here needs one.
        if (zcComponent == null) {
            return
        }

        // Reuses the builder from a previous view so its state carries over; customProperties
        // below depends on it and must be read after this line.
        containerUIBuilderHelperImpl =  containerUIBuilderHelperImpl ?: provideFragmentContainerUIBuilderImpl(args)
        customProperties = getCustomProperties(reportProperties)

        // The parent may be null or not a ViewGroup, in which case null is passed.
        containerUIBuilderHelperImpl?.onFragmentViewCreated(view, (view.parent) as? ViewGroup)
        containerUIBuilderHelperImpl?.configureTitleView(viewModel.zcComponent!!.componentName)


        // Now that customProperties is known, pull to refresh follows its setting.
        swiperefreshview.isEnabled = customProperties.isPullToRefreshEnabled
        // Observers go on before any value is posted below; LiveData also replays the current
        // value to a new observer, which redraws a report the view model kept across view
        // recreation.
        initializeObservers(view)
        // The view-created block leaves the default loader and actionID, so the first fetch uses
        // the screen loader.
        var asyncProperties = asyncProperties(viewModel, viewCreatedAsyncProperties)
        if(!mActivity.intent.getBooleanExtra("FROM_SAVE_OFFLINE", false) && !mActivity.intent.getBooleanExtra("IS_FROM_FILES_DOWNLOADING_NOTIFICATION", false)){

        }
        // Subclasses can override this hook to change the loading UI before the first fetch
        // starts.
        onPreReportInitialFetch(view, asyncProperties)

        var isCachedReport = false
        var isFromDB = false
        var forceLoadOffline = false
        var isReportPosted = false
        if (args != null) {
            val isReportAlreadyFetched = args.getBoolean("IS_VIEW_ALREADY_FETCHED", false)
            isFromDB = args.getBoolean("IS_FETCHED_VIEW_FROM_CACHE", false)
            // The report is treated as cached when either the arguments or the activity's intent
            // say so.
            isCachedReport = args.getBoolean("IS_OFFLINE_VIEW_CAN_LOAD", false)|| mActivity.intent.getBooleanExtra("ISCACHED", false)
            forceLoadOffline = args.getBoolean("IS_FORCE_LOAD_OFFLINE_VIEW", false)
            // Only when the caller already fetched the report and the view model holds none; a
            // retained report is not overwritten.
            if (isReportAlreadyFetched && viewModel.reportLiveData.value == null) {
                var reportToLoad: ZCReport? = this.reportToLoad
                if(reportToLoad == null){
                    // Falls back to the globally current view when no report was handed to this
                    // fragment.
                    reportToLoad = ZOHOCreator.currentView
                }

                if (reportToLoad != null) {
                    val objectHolder = ReportBaseViewModel.ReportObjectHolder(reportToLoad, false, isFromDB)

                    // actionID 1003 makes the report observer treat the result as a cached report.
                    if (isFromDB) {
                        asyncProperties.actionID = 1003
                    }

                    // Takes the count from the shared records count model once it is not loading;
                    // if that count is null, the report's own total is kept. Example: count model
                    // SUCCESS with 250 sets 250, LOADING leaves the report's value untouched.
                    if (viewModel.recordCountLiveData.value?.status != ResourceStatus.LOADING) {
                        objectHolder.report.totalNoOfRecords =
                            viewModel.recordCountLiveData.value?.data ?: reportToLoad.totalNoOfRecords
                    }

                    // postValue delivers on the main thread later, so reportLiveData.value is
                    // still null at the check below; isReportPosted stops a second fetch from
                    // starting in that gap.
                    viewModel.reportLiveData.postValue(
                        Resource.success(
                            objectHolder,
                            asyncProperties
                        )
                    )
                    isReportPosted = true
                }
            }
        }



        // Offline details are configured before the source is chosen, because
        // isUserViewingOfflineView below reads them.
        viewModel.configureOfflineDetailsForComponent(zcComponent!!, isCachedReport, forceLoadOffline)
        if (viewModel.reportLiveData.value == null && !isReportPosted) {

            if(!viewModel.isUserViewingOfflineView() && !forceLoadOffline){
                // Online view: load from the cache when the component allows it, marking the fetch
                // 1003, otherwise from the network.
                if (ZCOfflineUtil.shouldLoadFromCache(zcComponent!!)) {
                    asyncProperties.actionID = 1003
                    if(ZCOfflineUtil.isPaddingInCachedReport(zcComponent!!)){
                        // A cached report with padding gets the card background right away, before
                        // its records arrive.
                        fragmentContainerView.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.list_report_card_type_bg_color))
                    }
                    viewModel.fetchReportFromCache(zcComponent!!, ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
                }
                else{
                    viewModel.fetchReportFromNetwork(zcComponent!!, ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
                }
            }
            else{
                // Offline view or forced offline: the container is switched to offline mode and
                // the fetch passes false for the network flag.
                containerUIBuilderHelperImpl?.toggleOfflineAndOnlineMode(true, ZCBaseUtil.isNetworkAvailable(mActivity))
                viewModel.fetchReportFromNetwork(zcComponent!!, false, asyncProperties)
            }
        }
    }

    protected open fun onPreReportInitialFetch(fragmentView: View, asyncProperties: AsyncProperties) {
        // Called once per view, after observers are attached and before the first fetch.
        ZCComponentUtil.customizeLoadingUIForComponent(fragmentView, zcComponent, asyncProperties)
    }


    /**
     * Returns the activity builder for the default activity container or when the arguments ask
     * for it, the embed builder for the default embed container, and null otherwise, which
     * disables title, menu, filter and offline-mode UI.
     */
    protected open fun provideFragmentContainerUIBuilderImpl(args: Bundle?): ListReportFragmentContainerUIBuilderHelper<ListReportCustomProperties>? {
        return if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER || args != null && args.getBoolean("IS_ACTIVITY_CONTAINER", false)) {
            ListReportAbstractActivityContainerUIBuilder(mActivity, this)
        } else if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            ListReportEmbedContainerUIBuilder(
                mActivity,
                this,
                viewModel.zcComponent!!
            )
        } else {
            null
        }
    }


    private fun initializeObservers(view: View) {

        // Record count results update the report model unless still loading; the count animation
        // starts only when loading and the report's total is still -1, and stops for any other
        // status.
        viewModel.recordCountLiveData.observe(viewLifecycleOwner) { resource ->
            val report = viewModel.reportFromLiveData
            if(resource.status != ResourceStatus.LOADING){
                viewModel.updateRecordsCountInModel(resource.data)
            }
            reportFooterMenuLayoutBuilder?.updateRecordsCount()
            updateBulkSelectionBottomBarLayout()
            if (resource.status == ResourceStatus.LOADING) {
                if (report != null && report.totalNoOfRecords == -1) {
                    reportFooterMenuLayoutBuilder?.initiateRecordCountLoadAnimation()
                }
            } else {
                reportFooterMenuLayoutBuilder?.endRecordCountLoadAnimation()
            }
        }

        // SUCCESS hands the report to updateReportAsync; any other status gets the default screen
        // handling, and ERROR additionally clears a pull to refresh (1002) and dispatches the load
        // state.
        viewModel.reportLiveData.observe(
            viewLifecycleOwner
        ) { resource: Resource<ReportBaseViewModel.ReportObjectHolder<ZCReport>> ->
            val isCachedReportLoaded = resource.asyncProperties.actionID == 1003
            if (resource.status == ResourceStatus.SUCCESS) {
                updateReportAsync(resource.data!!, ListReportResourceUpdater(this, view, resource, isCachedReportLoaded))
            } else {
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, resource)
                if (resource.status == ResourceStatus.ERROR) {
                    if (resource.asyncProperties.actionID == 1002) {
                        swiperefreshview.isRefreshing = false
                        recyclerView.isEnabled = true
                    }
                    // The error counts as a network error only for a non-cached fetch before the
                    // first fetch has completed. Example: the first network fetch fails and
                    // reports true, then sets the flag, so a second failure reports false.
                    var networkError = !isCachedReportLoaded && !viewModel.isInitialFetchCompleted
                    dispatchReportLoadedState(mActivity, null, resource.zcException, networkError)
                    viewModel.isInitialFetchCompleted = !isCachedReportLoaded
                }
            }
        }
        // While loading, a 998 loader that is not a load-more hides the bottom bar; once finished,
        // footer state is updated first and, on success, the records are added before the UI is
        // synced.
        observerEvent(viewModel.recordsUpdated, viewLifecycleOwner) { recordsResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, recordsResource)

            if (recordsResource.status == ResourceStatus.LOADING) {
                if (recordsResource.asyncProperties.loaderType == 998
                    && recordsResource.asyncProperties.actionID != 1001
                ) {
                    updateBottomBarVisibility(false)
                }
            }


            if (recordsResource.status != ResourceStatus.LOADING) {
                // Throws if records arrive with no report in the view model; record fetches follow
                // a report load.
                val report = viewModel.reportFromLiveData!!
                onUpdateRecordsFromResource(recordsResource)
                val records = recordsResource.data
                if (recordsResource.status == ResourceStatus.SUCCESS && records != null) {
                    // Records must be on the report before performActionsAfterRecordsUpdate, which
                    // reads report.records.
                    report.addRecords(records)
                    performActionsAfterRecordsUpdate()
                }
            }
        }

        // Action results go to handleActionAfterExecutingZCAction with isNetworkRefresh false, so
        // a successful action updates records locally rather than refetching.
        observerEvent(viewModel.actionResultLiveData, viewLifecycleOwner) { result ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, result)

            if (result.status == ResourceStatus.LOADING) {

                if (result.asyncProperties.loaderType == 998) {
                    updateBottomBarVisibility(false)
                }
            }


            if (result.status == ResourceStatus.SUCCESS && result.data != null) {
                handleActionAfterExecutingZCAction(result.data!!, false, result.asyncProperties)
            }
        }

        // Only successful report-level action results reach the action handler; other statuses get
        // only the default screen handling.
        observerEvent(viewModel.reportLevelActionLiveData, viewLifecycleOwner) { result ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, result)
            if (result.status == ResourceStatus.SUCCESS) {
                actionHandler!!.handleReportLevelActionResult(
                    result.data!!,
                    ReportLevelActionResultCallback(this)
                )
            }
        }
    }

    override fun reloadComponent() {
        // Reloading means a full refetch from an empty list.
        initiateReportRefreshAfterClearingRecordsInUI()
    }


    /**
     * Rebuilds every report-dependent part of the UI; it reads reportLiveData.value!!.data!!, so
     * it may only run after a successful report is in the view model.
     */
    internal fun performReportUpdate() {
        val report = viewModel.reportLiveData.value!!.data!!.report
        val adapter = recyclerView.adapter as RecordListAdapter
        // A new helper is made for each report; the cast requires any override of
        // provideHeaderFooterImpl to return a RecordListAdapterHeaderFooterImpl, or this throws
        // ClassCastException.
        val recordListHeaderFooterImpl = provideHeaderFooterImpl(report) as RecordListAdapterHeaderFooterImpl
        headerFooterImpl = recordListHeaderFooterImpl
        adapter.setHeaderFooterHelper(recordListHeaderFooterImpl)
        // The item listener is replaced with each report so it holds the current adapter.
        adapter.adapterItemListener = ListReportAdapterItemListener(adapter, this)

        // Padded reports get the card background on both the list and the empty message; others
        // get the normal list background.
        if (report.isPadding) {
            fragmentContainerView.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.list_report_card_type_bg_color))
            noRecordsLayout.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.list_report_card_type_bg_color))
        } else {
            fragmentContainerView.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.list_report_normal_type_bg_color, R.color.nine_percent_white)
            noRecordsLayout.setBackgroundColor(ContextCompat.getColor(mActivity!!, R.color.list_report_normal_type_bg_color))
        }



        noRecordsTextView.text = ZCViewUtil.getMessage(mActivity, report, R.string.commonerror_norecords)


        var headerMenuAction = report.headerMenuAction
        reportFooterMenuLayoutBuilder = ReportFooterMenuLayoutBuilder(mActivity, zcComponent!!, report, headerMenuAction, actionHandler!!, footerMenuLayout, object : ReportFooterMenuLayoutBuilder.Helper {
            override fun getTotalRecordCount(report: ZCReport): Int {
                return super.getTotalRecordCount(report)
            }

            // Tapping the record count opens the aggregate summary; the callback overrides
            // nothing.
            override fun onRecordCountLayoutClicked() {
                actionHandler?.executeAction(
                    ReportUIAction.VIEW_AGGREGATE_SUMMARY,
                    object : ReportActionHandler.ActionCallback {}
                )
            }

        })

        // initialize must run before buildFromRecordAction fills the footer with the report's
        // actions.
        reportFooterMenuLayoutBuilder?.initialize()
        reportFooterMenuLayoutBuilder?.buildFromRecordAction()
        // Hides a bulk selection bar left from the previous report without animation; it does
        // nothing if the bar is already gone.
        displayBulkSelectionCountView(false, false)



        val customFilterList = report.customFilters
        // The filter view appears only for an online report with at least one custom filter;
        // choosing a filter stores it on the report and refetches from an empty list.
        if (customFilterList != null && !customFilterList.isEmpty() && !report.isShowingOfflineView) {
            containerUIBuilderHelperImpl?.setCustomFilterView(
                report
            ) { filter ->
                report.selectedCustomFilter = filter
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        } else {
            containerUIBuilderHelperImpl?.removeCustomFilterView(
                report
            )
        }
        containerUIBuilderHelperImpl?.toggleOfflineAndOnlineMode(report.isShowingOfflineView, ZCBaseUtil.isNetworkAvailable(mActivity))
        // Listeners are notified before the records are synced into the list.
        onReportUpdated()
        performActionsAfterRecordsUpdate()
    }

    protected open fun onReportUpdated() {
        // Example: the first successful report notifies every registered listener; a refresh or
        // background update that replaces the report notifies none.
        if (!isInitialLoadingCompleted) {
            isInitialLoadingCompleted = true
            val report = viewModel.reportFromLiveData
            if (report != null) {
                for (reportEventListener in ZCReportDelegate.reportEventListeners) {
                    reportEventListener.onReportLoaded(mActivity, report)
                }
            }
        }
    }

    /**
     * Only a failed or empty load-more (1001) switches the footer to the network error row; other
     * failed fetches leave the footers alone. The scroll listener then stops auto paging until
     * retry.
     */
    open fun onUpdateRecordsFromResource(recordsResource: Resource<List<ZCRecord>>){
        if (headerFooterImpl is RecordListAdapterHeaderFooterImpl &&
            (recordsResource.status != ResourceStatus.SUCCESS || recordsResource.data == null)
            && recordsResource.asyncProperties.actionID == 1001) {
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isLoadMoreFooterEnabled = false
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isNetworkErrorFooterEnabled = true
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isZiaSearchBtnFooterEnabled = false
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Syncs the adapter and all UI around it with the report's current records; called after each
     * report or record change.
     */
    private fun performActionsAfterRecordsUpdate() {
        val report = viewModel.reportFromLiveData!!
        super.updateRecordsInAdapter(report)
        if (report.records.isEmpty()) {
            noRecordsLayout.visibility = View.VISIBLE
            // Empty with criteria applied keeps the footer menu and bottom bar and shows the
            // search button; empty without criteria hides all three.
            if (viewModel.isCriteriaAppliedForReport(report)) {
                updateFooterMenuLayoutVisibility(View.VISIBLE)
                ziaSearchButton.visibility = View.VISIBLE
                updateBottomBarVisibility(true)
            } else {
                updateFooterMenuLayoutVisibility(View.GONE)
                ziaSearchButton.visibility = View.GONE
                updateBottomBarVisibility(false)
            }
        } else {

            noRecordsLayout.visibility = View.GONE
            ziaSearchButton.visibility = View.GONE
            updateFooterMenuLayoutVisibility(View.VISIBLE)
            updateBottomBarVisibility(true)

        }
        onRecordsUpdated()
        reportFooterMenuLayoutBuilder?.refreshLayout()
        // A count load in flight only restarts the animation; otherwise every call starts a new
        // count fetch, whose result the count observer applies.
        if (viewModel.recordCountLiveData.value?.status == ResourceStatus.LOADING) {
            reportFooterMenuLayoutBuilder!!.initiateRecordCountLoadAnimation()
        } else {
            viewModel.fetchRecordCount()
        }
        updateBulkSelectionBottomBarLayout()
        enableActions()
        // A full redraw follows the adapter and footer changes made above.
        recyclerView.adapter?.notifyDataSetChanged()
    }


    private fun updateFooterMenuLayoutVisibility(visibility: Int) {
        footerMenuLayout.visibility = visibility
        // The shadow follows the footer only when the custom properties allow a footer shadow.
        if (customProperties.isFooterShadowEnabled) {
            shadowView.visibility = visibility
        } else {
            shadowView.visibility = View.GONE
        }
    }

    /**
     * Empty report: no footer row. With records: a load-more footer while pages remain and, when
     * search is enabled, a search footer once the last page is reached and the report allows it.
     * Example: 20 records, isLastReached false gives the load-more footer.
     */
    open fun onRecordsUpdated(){
        val report = viewModel.reportFromLiveData!!
        if (headerFooterImpl is RecordListAdapterHeaderFooterImpl) {
            if (report.records.isEmpty()) {
                (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isLoadMoreFooterEnabled =
                    false
                (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isNetworkErrorFooterEnabled =
                    false
                (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isZiaSearchBtnFooterEnabled =
                    false
            } else {
                (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isLoadMoreFooterEnabled =
                    !report.isLastReached
                (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isNetworkErrorFooterEnabled =
                    false
                if (ZCBaseUtil.isZiaSearchEnabled()) {
                    (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isZiaSearchBtnFooterEnabled =
                        report.isLastReached && ZCViewUtil.canShowZiaSearchInReport(report)
                }
            }
        }
    }

    /**
     * Retry works only with network: it switches back to the load-more footer, redraws, then
     * fetches the page; without network it shows a toast and leaves the error footer.
     */
    open fun provideHeaderFooterImpl(report: ZCReport): CustomRecyclerViewHeaderFooterHelper {
        val headerFooterImpl = RecordListAdapterHeaderFooterImpl(
            mActivity!!, report
        )
        headerFooterImpl.setCallback(object : RecordListAdapterHeaderFooterImpl.Callback {
            override fun onLoadMoreLayoutClicked() {
                initiateLoadMore()
            }

            override fun onRetryLayoutClicked() {
                if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                    headerFooterImpl.isLoadMoreFooterEnabled = true
                    headerFooterImpl.isNetworkErrorFooterEnabled = false
                    recyclerView.adapter?.notifyDataSetChanged()
                    initiateLoadMore()
                } else {
                    ZCToast.makeText(
                        mActivity,
                        mActivity.resources.getString(R.string.commonerror_nonetwork),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        return headerFooterImpl
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is built only once a report exists; view!! relies on the menu being created
        // while the view exists.
        val reportObjHolder =
        viewModel.reportLiveData.value?.data
        val report = reportObjHolder?.report
        if (report != null) {
            containerUIBuilderHelperImpl?.onCreateOptionsMenu(
                menu,
                inflater,
                viewModel.zcApp!!,
                viewModel.zcComponent!!,
                report,
                view!!,
                fragmentHelper
            )
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Without an attached activity, the held activity is finished and nothing else runs.
        if (activity == null) {
            mActivity.finish()
            return
        }

        // The container, then script actions, get the first chance to consume the result; the
        // adapter check then skips everything when the list was never set up.
        if (fragmentContainer != null && fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, intent)!!){
            return
        }

        if(ZCReportUIUtil.handleScriptActionsInReport(
                mActivity,
                this,
                requestCode,
                resultCode,
                intent,
                viewModel
            )
        ){
            return
        }

        if (recyclerView.adapter == null) {
            return
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled result for these codes refetches from scratch when the returned intent
            // flags an error, and otherwise only resyncs the UI with the records already held.
            if (requestCode == 10 || requestCode == 11 || requestCode == 22 || requestCode == 13 || requestCode == 14 || requestCode == 15 || requestCode == 16) {
                if (intent != null && intent.getBooleanExtra("IS_ERROR_OCCURED", false)) {
                    initiateReportRefreshAfterClearingRecordsInUI()
                    return
                }
                if (viewModel.reportFromLiveData != null) {
                    performActionsAfterRecordsUpdate()
                }
            }
        }

        // An OK result leaves bulk mode, dispatches the data change event and refetches.
        if (requestCode == 7){
            if(resultCode == Activity.RESULT_OK){
                showOrHideBulkActionScreen(false, null, false)
                onReportDataChangeActionCompleted()
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        }
        else if (requestCode == 21 || requestCode == 25){
            // Restores the global current application, component and view from this fragment for
            // any result code, then refetches unless the returned intent marks a cancelled open
            // URL.
            ZOHOCreator.currentApplication = viewModel.zcApp
            ZOHOCreator.currentComponent = viewModel.zcComponent
            ZOHOCreator.currentView = viewModel.reportFromLiveData
            if(intent == null || !intent.getBooleanExtra("isCancelledOpenUrl", false)){
                onReportDataChangeActionCompleted()
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        }
        else if(requestCode == 10){
            if (resultCode == Activity.RESULT_OK) {
                // The returned intent itself is started as an activity, then this activity
                // finishes.
                if (intent != null && intent.getBooleanExtra("OPENURL_AND_FINISH_THIS", false)) {
                    mActivity.startActivity(intent)
                    mActivity.finish()
                } else {
                    if (viewModel.reportFromLiveData != null) {
                        onReportDataChangeActionCompleted()
                        performActionsAfterRecordsUpdate()
                    }
                }
            }
        }
        else if(requestCode == 11 || requestCode == 22 || requestCode == 13 || requestCode == 14){
            if (resultCode == Activity.RESULT_OK) {
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        }
        else if (requestCode == 15 || requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                onReportDataChangeActionCompleted()
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        }

    }




    /**
     * Loader type 999 with an action-specific message; the result arrives through
     * actionResultLiveData.
     */
    override fun executeReportActionAsync(action: ZCAction) {
        val report = viewModel.reportFromLiveData!!
        val asyncProperties = asyncProperties(viewModel) {
            loaderType = 999
            loaderText = ZCReportUIUtil.getLoaderMessageForAction(
                    mActivity!!,
                    report, action.type
                )
        }
        viewModel.executeAction(
            action, asyncProperties,
            ZCBaseUtil.isNetworkAvailable(mActivity)
        )
    }


    /**
     * Same as the single-action variant but for the given records.
     */
    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        val report = viewModel.reportFromLiveData!!
        val asyncProperties = asyncProperties(viewModel) {
            loaderType = 999
            loaderText = ZCReportUIUtil.getLoaderMessageForAction(
                    mActivity!!,
                    report, action.type
                )
        }
        viewModel.executeAction(
            action, records, asyncProperties,
            ZCBaseUtil.isNetworkAvailable(mActivity)
        )
    }

    override fun showOptionForBulkSelection(action: ZCAction) {
        showOrHideBulkActionScreen(true, action, true)
    }

    private fun cancelBulkSelection(runAnimation: Boolean) {
        showOrHideBulkActionScreen(false, null, runAnimation)
    }

    /**
     * runAnimationForBulkSelection is true for one redraw and reset in a posted runnable, so only
     * the rows bound by this redraw animate. Hiding does nothing when not in bulk mode.
     */
    private fun showOrHideBulkActionScreen(show: Boolean, action: ZCAction?, runAnimation: Boolean) {
        val adapter = recyclerView!!.adapter as RecordListAdapter?
        if (show) {
            adapter!!.setBulkActionMode(true, action)
            adapter.runAnimationForBulkSelection = runAnimation
            recyclerView.adapter?.notifyDataSetChanged()
            if (runAnimation) {
                recyclerView.post(Runnable { adapter.runAnimationForBulkSelection = false })
            }
            // The menu is rebuilt so it matches the new mode.
            mActivity.invalidateOptionsMenu()
            displayBulkSelectionCountView(true, runAnimation)
        } else {
            if(adapter!!.isBulkActionMode){
                adapter.setBulkActionMode(false)
                adapter.runAnimationForBulkSelection = runAnimation
                recyclerView.adapter?.notifyDataSetChanged()
                if (runAnimation) {
                    recyclerView.post(Runnable { adapter.runAnimationForBulkSelection = false })
                }
                mActivity.invalidateOptionsMenu()
                displayBulkSelectionCountView(false, runAnimation)
            }

        }

    }


    private fun handleActionAfterExecutingZCAction(
        result: ListReportZCActionUIHolder,
        isNetworkRefresh: Boolean,
        asyncProperties: AsyncProperties
    ) {
        // When the action handler consumes the result, none of the default handling below runs.
        if (actionHandler!!.handleReportActionResult(result)) {
            return
        }

        val report = viewModel.reportFromLiveData!!
        // Only a multi-record action passes a count; a single record passes 0. Example: 3 ids give
        // 3, 1 id gives 0.
        val recordsSelected = if (result.recordIds.size > 1)
            result.recordIds.size
        else
            0
        ZCReportUIUtil.handleActionResponse(
            mActivity,
            this, report, result.action.type, recordsSelected, result.actionResult!!,
            object : ZCReportUIUtil.HandleActionHandlingCallback {
                override fun onSuccessBtnClick(onlyEnableActions: Boolean, isLoadFailure: Boolean) {

                    // The dialog callback may fire after this fragment was removed; then nothing
                    // is touched.
                    if (!this@ListReportFragment.isAdded) return
                    if (onlyEnableActions) {
                        enableActions()
                    } else {
                        onReportDataChangeActionCompleted()
                        if (!isLoadFailure) {
                            // With isNetworkRefresh the view model is told to refresh with
                            // actionID 1000; otherwise refreshed records are added to the report,
                            // bulk mode ends and the UI is resynced.
                            if (isNetworkRefresh) {
                                asyncProperties.actionID = 1000
                                asyncProperties.dismissLoading = true
                                viewModel.onReportActionsExecuted(asyncProperties)
                            } else {
                                if (result.refreshedRecords != null) {
                                    report.addRecords(result.refreshedRecords!!)
                                }
                                cancelBulkSelection(false)
                                performActionsAfterRecordsUpdate()
                            }
                        }
                    }
                }

                override fun beforeExecutingOpenUrl() {

                }

                override fun isFromHtmlView(): Boolean {
                    return false
                }
            })

    }


    /**
     * In bulk mode the first back press only leaves bulk mode and is consumed.
     */
    override fun interceptBackPressed(): Boolean {
        val adapter = recyclerView.adapter as RecordListAdapter?
        if (adapter != null) {
            if (adapter.isBulkActionMode) {
                cancelBulkSelection(true)
                return true
            }
        }
        return super.interceptBackPressed()
    }

    private fun enableActions() {
        // Enabling actions only rebuilds the options menu.
        mActivity.invalidateOptionsMenu()
    }

    /**
     * Empties both the view model's and the adapter's records, leaves bulk mode and resets footers
     * before refetching, so the new fetch starts from an empty list.
     */
    private fun initiateReportRefreshAfterClearingRecordsInUI() {
        viewModel.clearRecords()
        val adapter = recyclerView?.adapter as? RecordListAdapter
        if (adapter != null) {
            adapter.setRecords(null, null)
            cancelBulkSelection(false)
            adapter.notifyDataSetChanged()
        }
        afterClearingRecordsInUI()
        initiateReportRefresh()
    }

    open fun afterClearingRecordsInUI() {
        if (headerFooterImpl is RecordListAdapterHeaderFooterImpl) {
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isNetworkErrorFooterEnabled = false
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isLoadMoreFooterEnabled = false
            (headerFooterImpl as RecordListAdapterHeaderFooterImpl).isZiaSearchBtnFooterEnabled = false
        }
    }

    private fun initiateReportRefresh() {
        // Default loader and actionID, so the report observer does not treat the result as a pull
        // to refresh or cached load.
        val asyncProperties = asyncProperties(viewModel, reportRefreshAsyncProperties)
        viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
    }

    protected fun initiateLoadMore() {
        // peekContent reads the last records event without consuming it; when that fetch is still
        // LOADING, no second page request starts, which stops repeated scroll events from asking
        // twice.
        val recordsResourceEvent = viewModel.recordsUpdated.value
        var status: ResourceStatus? = null
        if (recordsResourceEvent != null) {
            val recordsResource = recordsResourceEvent.peekContent()
            if (recordsResource != null) {
                status = recordsResource.status
            }
        }

        if (status != null && status == ResourceStatus.LOADING) {
            return
        }
        val asyncProperties = asyncProperties(viewModel, loadMoreAsyncProperties)
        viewModel.loadMoreRecords(ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
    }


    override fun provideActionHandler(report: ZCReport): ReportActionHandler {
        // The handler gets this fragment both as fragment and as action client UI helper.
        return ReportActionHandler(mActivity, this, viewModel.zcComponent, report, this)
    }


    /**
     * The list's records are read straight from the report.
     */
    override fun getRecords(report: ZCReport): List<ZCRecord> {
        return report.records
    }


    override fun onJobFinished(zcApp: ZCApplication, zcComp: ZCComponent, e: Exception?) {
        super<OfflineServiceClientCallback>.onJobFinished(zcApp, zcComp, e)
        if(zcComponent != null){
            // Matches the finished job by app owner, app link name and component link name; jobs
            // for other components are ignored.
            if(zcApp.appOwner == zcComponent!!.appOwner && zcApp.appLinkName == zcComponent!!.appLinkName && zcComp.componentLinkName == zcComponent!!.componentLinkName){
                changeZCViewDownloadDetails()
            }
        }
    }

    private fun changeZCViewDownloadDetails(){
        if(actionHandler != null){
            (actionHandler!! as ReportActionHandler).handleZCViewOfflineAction(ZCActionType.SAVE_OFFLINE) { flag ->
                if (flag){
                    mActivity.invalidateOptionsMenu()
                }
            }
        }
    }

    private fun pullToRefreshAction() {
        val asyncProperties = asyncProperties(
            viewModel,
            pullToRefreshAsyncProperties
        )

        if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
            // The list is disabled while refreshing; the report observer's 1002 error branch
            // re-enables it.
            recyclerView?.isEnabled = false
            swiperefreshview.isRefreshing = true
            viewModel.fetchReportFromNetwork(zcComponent!!, true, asyncProperties, true)
        } else {
            // Without network the spinner stops and an indefinite snackbar offers a retry that
            // runs this method again.
            swiperefreshview.isRefreshing = false
            val snackbar = Snackbar.make(
                view!!, mActivity.resources.getString(R.string.commonerror_nonetwork),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(mActivity.resources.getString(R.string.Retry)) { pullToRefreshAction() }
            snackbar.show()
        }
    }
    /**
     * Requires a report in the view model. The bar slides up from one footer height below and
     * hides the footer menu when the report has an empty header action list and the HTML tag hides
     * the record count; otherwise it fades. A null action list, or a null tag, gives the fade.
     */
    private fun displayBulkSelectionCountView(show: Boolean, runAnimation: Boolean) {
        val reportObjHolder = viewModel.reportLiveData.value?.data
        val report = reportObjHolder!!.report
        val htmlTag: ZCHtmlTag? = zcComponent?.zcHtmlTag
        if (show) {
            if (bulkSelectionLayout.visibility == View.GONE) {
                // The count and select-all state are filled in before the bar becomes visible.
                updateBulkSelectionBottomBarLayout()
                bulkSelectionLayout.visibility = View.VISIBLE
                bulkSelectionLayout.bringToFront()
                if ((report.headerMenuAction?.actions?.size == 0) && (htmlTag != null && !htmlTag.isShowRecordsCount)) {
                    bulkSelectionLayout.translationY = mActivity.resources.getDimension(R.dimen.footer_height)
                    ViewCompat.animate(bulkSelectionLayout).withEndAction {
                        footerMenuLayout.visibility = View.INVISIBLE
                        bulkSelectionLayout.bringToFront()
                    }.translationY(0f).setDuration(225).start()
                } else {
                    bulkSelectionLayout.alpha = 0.4f
                    bulkSelectionLayout.animate().alphaBy(1f).setDuration(225).start();
                }
            }
        } else {
            if (bulkSelectionLayout.visibility == View.VISIBLE) {
                // Without animation the bar is hidden at once; with it, the slide or fade runs
                // first and hides it at the end.
                if (!runAnimation) {
                    if ((report.headerMenuAction?.actions?.size == 0) && (htmlTag != null && !htmlTag.isShowRecordsCount)) {
                        footerMenuLayout.visibility = View.GONE
                    }
                    bulkSelectionLayout.visibility = View.GONE
                } else {
                    if ((report.headerMenuAction?.actions?.size == 0) && (htmlTag != null && !htmlTag.isShowRecordsCount)) {
                        footerMenuLayout.visibility = View.GONE
                        ViewCompat.animate(bulkSelectionLayout)
                            .withEndAction { bulkSelectionLayout.visibility = View.GONE }
                            .translationY(bulkSelectionLayout.measuredHeight.toFloat())
                            .setDuration(225).start()
                    } else {
                        ViewCompat.animate(bulkSelectionLayout)
                            .alpha(0f)
                            .withEndAction { bulkSelectionLayout.visibility = View.GONE }
                            .setDuration(225).start()
                    }
                }

            }
        }


    }

    /**
     * Does nothing without an adapter, without a report, or outside bulk mode; otherwise shows the
     * selected count and checks select-all only when every record is selected.
     */
    internal fun updateBulkSelectionBottomBarLayout(){
        val adapter = recyclerView.adapter as RecordListAdapter?
        if(adapter == null){
            return;
        }
        val report = viewModel.reportFromLiveData ?: return
        if(!adapter.isBulkActionMode){
            return;
        }

        ZCViewUtil.setBulkSelectionRecordsCountInTextview(mActivity!!, report, bulkSelectionRecordsCountView, adapter.selectedRecordsCount)
        bulkSelectionSelectAllButton.isChecked = adapter.isAllRecordsSelected()
    }



    internal fun showMaximumRecordsSelectedErrorMessage() {
        // Anchored to the count view so it appears above the bulk selection bar.
        val snackbar = Snackbar.make(bulkSelectionLayout, getString(R.string.recordlisting_bulkselection_selection_limit_reached_error, "1000"), Snackbar.LENGTH_SHORT)
        snackbar.setAnchorView(bulkSelectionRecordsCountView)
        snackbar.show()
    }

    open override fun onResume() {
        super.onResume()

        // Each of these flags from ZCViewUtil is acted on once and then cleared.
        if(ZCViewUtil.isPrintFromViewFragment){
            if(recyclerView.adapter != null){
                cancelBulkSelection(false)
            }
            ZCViewUtil.isPrintFromViewFragment = false
        }

        if (ZCViewUtil.doCloseMenu) {
            (recyclerView.adapter as RecordListAdapter?)?.smoothCloseSwipeMenu()
            ZCViewUtil.doCloseMenu = false
        }

        // A pending refresh after printing refetches from an empty list.
        if (refreshAfterPrint) {
            refreshAfterPrint = false
            initiateReportRefreshAfterClearingRecordsInUI();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val uiHelper = ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java)
        uiHelper.unRegisterOfflineServiceCallback(this)
    }

    internal fun initiateBackgroundRefresh(){
        // The observer is tied to the fragment's own lifecycle, not the view's, and is added
        // before the fetch task starts so its LOADING event is seen.
        observerEvent(viewModel.updatedReport, this) { report ->
            val asyncProperties = asyncProperties(viewModel, backgroundRefreshAsyncProperties)
            when (report.status) {
                ResourceStatus.LOADING -> {
                    cacheRefreshView.visibility = View.VISIBLE
                }

                ResourceStatus.SUCCESS -> {
                    val data = report.data
                    if(activity != null) {
                        ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                        if (data != null && isAdded) {
                            // setValue on the main thread replaces the report immediately, which
                            // re-runs the report observer and rebuilds the UI; it happens only
                            // while the fragment is added.
                            viewModel.reportLiveData.value = Resource.success(ReportBaseViewModel.ReportObjectHolder(data as ZCReport, false), asyncProperties)
                            ZCViewUtil.notifyReportUpdateObservers(data as ZCReport)
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                    // A failed background refresh is passed on as a report failure with the same
                    // properties.
                    viewModel.reportLiveData.value = Resource.failure(report.zcException!!, asyncProperties)
                }

                else -> {}
            }
        }
        viewModel.executeReportFetchTask()
    }

    private fun fadeOutAndHideBackTopLayout(img: FrameLayout, report: ZCReport) {
        // Runs only when the button is visible; after the 500 ms fade it is hidden when the list
        // reports scrollY 0, or shown again once the last page was reached.
        if (img.visibility == View.VISIBLE) {
            val anim: Animation = AlphaAnimation(1.0f, 0.0f)
            anim.interpolator = AccelerateInterpolator()
            anim.duration = 500
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    if (recyclerView!!.scrollY == 0) {
                        img.visibility = View.GONE
                    } else if (report.isLastReached) {
                        img.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            img.startAnimation(anim)
        }
    }

    open override fun onToggleOfflineAndOnlineMode(isOfflineView: Boolean, isNetworkAvailable: Boolean) {
        super.onToggleOfflineAndOnlineMode(isOfflineView, isNetworkAvailable)
    }

    override fun handleScriptRefresh(urlList: List<ZCOpenUrl>?): Boolean {
        // Every script refresh refetches from scratch and reports itself handled, whatever URLs
        // are passed.
        initiateReportRefreshAfterClearingRecordsInUI()
        return true
    }

    protected open fun onReportDataChangeActionCompleted() {
        val report = viewModel.reportFromLiveData
        if(report != null){
            // The event is dispatched only when a report is loaded.
            dispatchReportDataChangeActionEvent(mActivity, report)
        }
    }

    /**
     * Shows or hides the footer bar and its shadow and sets the list container's bottom margin to
     * 44 dp or 0 dp to match.
     */
    private fun updateBottomBarVisibility(set: Boolean) {
        if (set) {
            footerMenuParentLayout.visibility = View.VISIBLE
            shadowView.visibility = View.VISIBLE
            (fragmentContainerParentLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                ZCBaseUtil.dp2px(44, activity)
        } else {
            footerMenuParentLayout.visibility = View.GONE
            shadowView.visibility = View.GONE
            (fragmentContainerParentLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                ZCBaseUtil.dp2px(0, activity)
        }
    }
    open fun getCustomProperties(properties: ReportProperties?) : ListReportCustomProperties {
        // The container builder supplies the properties; without one, defaults are used.
        return containerUIBuilderHelperImpl?.getReportCustomProperties(reportProperties) ?: ListReportCustomProperties()
    }

    override fun getFragmentView(): View {
        return requireView()
    }

    private inner class ListReportFragmentHelperImpl : ListReportFragmentHelper {
        /**
         * Returns the adapter's current bulk action only in bulk mode, and null without an
         * adapter.
         */
        override fun getBulkActionIfBulkAction(): ZCAction? {
                val adapter = recyclerView.adapter as RecordListAdapter?
                if (adapter != null) {
                    if (adapter.isBulkActionMode) {
                        return adapter.currentBulkAction
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            }

        /**
         * Throws IllegalStateException when called outside bulk mode; with nothing selected it
         * returns without executing.
         */
        override fun onClickForBulkActionExecutionAfterSelection(zcAction: ZCAction) {
            val adapter = recyclerView.adapter as RecordListAdapter?
            if (!adapter!!.isBulkActionMode) {
                throw IllegalStateException()
            } else {
                val selectedRecords = adapter.selectedRecords
                if (selectedRecords.isEmpty()) {
                    return
                }
                actionHandler?.executeAction(zcAction, selectedRecords)
            }
        }

        override fun onClickForActionExecution(zcAction: ZCAction) {
            actionHandler?.executeAction(zcAction)
        }
    }


}

// How the list's record fetches are shown: 1001 marks a load of more records (a footer loader, not
// the screen's), 1002 a pull to refresh; the first fetch, a refresh and a background refresh of a
// cached report use the default loader.
private val viewCreatedAsyncProperties: AsyncProperties.() -> Unit = {}
private val reportRefreshAsyncProperties: AsyncProperties.() -> Unit = {}
/**
 * Applied by initiateLoadMore; onUpdateRecordsFromResource and the recordsUpdated observer check
 * this ID.
 */
private val loadMoreAsyncProperties: AsyncProperties.() -> Unit = { actionID = 1001 }
/**
 * The report observer checks this ID on error to stop the spinner and re-enable the list that
 * pullToRefreshAction disabled.
 */
private val pullToRefreshAsyncProperties: AsyncProperties.() -> Unit = { actionID = 1002 }
private val backgroundRefreshAsyncProperties: AsyncProperties.() -> Unit = {}

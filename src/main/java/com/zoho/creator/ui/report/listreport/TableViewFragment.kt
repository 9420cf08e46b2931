/*
 * Shows a list report as a horizontally scrollable table: a header row of column and quick-view
 * action cells sits above a RecyclerView whose TableViewListReportAdapter draws the groups and
 * records. TableViewListReportViewModel holds the report, records, record count and action results
 * as LiveData. onCreate chooses the component, and onViewCreated binds the views, registers
 * observers and starts one fetch from an already fetched view, the cache, an offline copy or the
 * network. Each successful report emission runs performReportUpdate, which rebuilds the action
 * handler, header, adapter, footers and footer menu and ends in performActionsAfterRecordsUpdate,
 * the common step that brings the adapter and the visible bars in line with the report. Load-more,
 * pull-to-refresh, report actions, many activity results and offline job callbacks return through
 * the view model or call the same refresh helpers, and an optional bottom sheet shows record
 * summaries and resizes the list container while it moves.
 */
package com.zoho.creator.ui.report.listreport

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper
import com.zoho.creator.customviews.customrecyclerview.itemdecorator.SectionBasedAdapterItemDividerDecoration
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.FontScaleChangeHelper
import com.zoho.creator.ui.base.getParentFragmentManagerIfAdded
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
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.CustomDrawerLayout
import com.zoho.creator.ui.report.base.CustomHorizontalScrollView
import com.zoho.creator.ui.report.base.RecordListAdapterHeaderFooterImpl
import com.zoho.creator.ui.report.base.RecordsCountViewModel
import com.zoho.creator.ui.report.base.ReportAggregateSummaryFragment
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ReportFooterMenuLayoutBuilder
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ListReportZCActionUIHolder
import com.zoho.creator.ui.report.base.actions.ReportActionClientInterceptor
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel.ReportObjectHolder
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentHelper
import com.zoho.creator.ui.report.listreport.viewmodels.TableViewListReportViewModel

import kotlin.math.max

/**
 * The fragment is itself the action UI helper, offline-service callback, action interceptor and
 * font-scale helper, so this same instance is registered with the offline helper, passed twice to
 * each ReportActionHandler and stored as the font-scale tag on the header and the list; the type
 * argument makes customProperties a TableReportCustomProperties.
 */
open class TableViewFragment : ReportBaseFragment<TableReportCustomProperties>(),
    ReportActionClientUIHelper, OfflineServiceClientCallback,
    ReportActionClientInterceptor,
    FontScaleChangeHelper {

    /**
     * Assigned in onCreate and scoped to this fragment, so the fetched report outlives a view
     * recreation; any read before onCreate throws, which is why zcComponent checks isInitialized
     * first.
     */
    protected lateinit var viewModel: TableViewListReportViewModel

    /**
     * Returns null instead of throwing when read before onCreate has created the view model.
     */
    protected val zcComponent: ZCComponent?
        get() = if (::viewModel.isInitialized) viewModel.zcComponent else null

    /**
     * Set by performReportUpdate on each successful report emission and null before the first one,
     * so the scroll listener, footer updates and clearing code all check that it is a
     * RecordListAdapterHeaderFooterImpl before using it.
     */
    protected var headerFooterImpl: CustomRecyclerViewHeaderFooterHelper? = null
        private set

    /**
     * Assigned from outside; onActivityResult lets it claim results before this fragment does, and
     * performActionsAfterRecordsUpdate tells it whether the report has any records.
     */
    override var fragmentContainer: ZCFragmentContainer? = null

    private lateinit var fragmentView: CustomDrawerLayout
    private lateinit var swiperefreshview: SwipeRefreshLayout
    private lateinit var fieldNameHeaderContainer: LinearLayout
    private lateinit var horizontalScrollView: CustomHorizontalScrollView
    private lateinit var recyclerView: CustomRecyclerView
    private lateinit var noRecordsLayout: LinearLayout
    private lateinit var noRecordsTextView: ZCCustomTextView
    private lateinit var selectAllCheckBox: CheckBox
    private lateinit var footerMenuLayout: LinearLayout
    private lateinit var shadowView: View
    private lateinit var bulkSelectionRecordsCountView: ZCCustomTextView
    /**
     * Recreated for every report in performReportUpdate; the record-count observer reaches it
     * through safe calls because count updates can arrive before the first report.
     */
    private var reportFooterMenuLayoutBuilder: ReportFooterMenuLayoutBuilder? = null
    private lateinit var cacheRefreshView: View
    private lateinit var ziaSearchButton: TextView
    /**
     * Recreated in performReportUpdate for each report; buildHeaderForTableReport, the
     * action-result paths and the old-table prompt all dereference it with !!, so they rely on a
     * report having been shown first.
     */
    private var actionHandler: ReportActionHandler? = null
    /**
     * The decoration asks the current adapter at draw time instead of holding one, so it keeps
     * working after buildHeaderForTableReport replaces the adapter.
     */
    private lateinit var itemDividerDecorator: SectionBasedAdapterItemDividerDecoration
    /**
     * Handed to the container's options menu so menu items can read the bulk action and run
     * actions through actionHandler.
     */
    private val fragmentHelper = ListReportFragmentHelperImpl()
    /**
     * Chosen once in onViewCreated and kept across view recreation; it stays null for container
     * types provideFragmentContainerImpl does not handle, and then title, custom filters, offline
     * toggle and options menu setup are skipped.
     */
    private var fragmentContainerUIBuilderImpl: ListReportFragmentContainerUIBuilderHelper<TableReportCustomProperties>? =
        null
    /**
     * Created only when customProperties.showSummaryInBottomSheet is set, so every other use goes
     * through a null check or a safe call.
     */
    private var bottomSheetLayoutHandler: TableViewListReportBottomSheetLayoutHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoping to the fragment lets the view model keep reportLiveData across configuration
        // changes; onViewCreated checks that value so a recreated view reuses the report instead
        // of fetching it again.
        viewModel = ViewModelProviders.of(this).get(
            TableViewListReportViewModel::class.java
        )
        // Paired with the unregister call in onDestroy; while registered, finished offline jobs
        // arrive in onJobFinished.
        ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java).registerOfflineServiceCallback(this)
        viewModel.zcApp = ZOHOCreator.currentApplication
        // A component set explicitly on this fragment takes precedence over the global current
        // component.
        val componentToLoad = this.componentToLoad
        if (componentToLoad != null) {
            viewModel.zcComponent = componentToLoad
        } else {
            viewModel.zcComponent = ZOHOCreator.currentComponent
        }
        // When the global static objects have been cleared the rest of the setup, including the
        // record-count view model and the open-url interceptor, is skipped.
        if (ZOHOCreator.isAppStaticObjectsCleared) return
        if ((viewModel.zcApp != null) && (viewModel.zcComponent != null)) {
            // This view model is taken from the activity, so the record count is shared with any
            // other fragment of the same activity; it is wired in only when both app and component
            // are known.
            val recordsCountViewModel = ViewModelProvider(mActivity)[RecordsCountViewModel::class.java]
            viewModel.setRecordsCountViewModel(recordsCountViewModel)
        }
        val display = mActivity.windowManager.defaultDisplay
        initializeOpenUrlInterceptor(viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root inflated here must be a CustomDrawerLayout, because onViewCreated casts it and
        // the aggregate summary opens as its right drawer.
        return LayoutInflater.from(mActivity)
            .inflate(R.layout.fragment_listreport_table_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an application none of the lateinit views below are bound, so any method
        // touching them must not run for such a fragment; onDestroyView guards for this case.
        if (viewModel.zcApp == null) {
            return
        }
        // The cast throws if the layout's root is not a CustomDrawerLayout.
        this.fragmentView = view as CustomDrawerLayout
        this.horizontalScrollView =
            view.findViewById<View>(R.id.table_horizontal_scrollview) as CustomHorizontalScrollView
        this.recyclerView =
            view.findViewById<View>(R.id.table_recycler_view) as CustomRecyclerView
        val layout =
            view.findViewById<View>(R.id.relativelayout_progressbar) as RelativeLayout
        this.noRecordsLayout =
            view.findViewById<View>(R.id.no_records_msg_container) as LinearLayout
        this.footerMenuLayout = view.findViewById(R.id.footer_menu_layout)
        this.shadowView = view.findViewById(R.id.footer_menu_shadow_view)
        this.swiperefreshview =
            view.findViewById<View>(R.id.tablet_view_swiperefresh_layout) as SwipeRefreshLayout
        this.noRecordsTextView =
            view.findViewById<View>(R.id.textview_to_display_no_records_available) as ZCCustomTextView
        this.bulkSelectionRecordsCountView =
            view.findViewById<View>(R.id.bulk_selection_count_view) as ZCCustomTextView
        this.cacheRefreshView = view.findViewById(R.id.reportcache_refreshnow_layout)
        this.ziaSearchButton = view.findViewById(R.id.zia_search_button)
        val frameLayout = view.findViewById<View>(R.id.scroll_view_container) as ViewGroup
        this.fieldNameHeaderContainer =
            view.findViewById<View>(R.id.table_header_scrollview) as LinearLayout
        this.selectAllCheckBox =
            view.findViewById<View>(R.id.table_report_bulkaction_select_all_checkbox) as CheckBox

        // The header row stays invisible until buildHeaderForTableReport fills it, so an empty bar
        // is not shown while the report loads.
        this.fieldNameHeaderContainer.setVisibility(View.INVISIBLE)
        // Tagging the header and the list with this fragment under fontScaleHelper is how
        // onFontScaleChanged receives either view; onDestroyView clears both tags.
        this.fieldNameHeaderContainer.setTag(R.id.fontScaleHelper, this)

        this.horizontalScrollView
            .setHorizontalScrollController(object : CustomHorizontalScrollView.OnHorizontalScrollController {
                // Read once when the controller is built, from the dimension resource for the
                // checkbox column.
                private val checkboxWidth: Int =
                    mActivity.resources.getDimension(R.dimen.tableview_checkbox_width).toInt()


                // The threshold equals the checkbox column width only when the adapter is neither
                // in bulk mode nor animating into it and the report has no record menu actions for
                // quick view; it is 0 before an adapter or report exists. For a checkbox width of
                // 48 px a normal list gives 48, while the same list in bulk mode gives 0.
                override val horizontalScrollThresholdValue: Int
                    get() {
                        val adapter = recyclerView.getAdapter()
                        val tabletReportAdapter =
                            if ((adapter is TableViewListReportAdapter)) adapter else null
                        if (tabletReportAdapter == null) {
                            return 0
                        }
                        val report = viewModel.getReportFromLiveData()
                        if (report == null) {
                            return 0
                        }
                        return if (((!tabletReportAdapter.isRunAnimationForBulkSelection
                                    && !tabletReportAdapter.isBulkActionMode) && !report.isRecordMenuActionsForQuickViewAvailable())
                        ) this.checkboxWidth else 0
                    }
            })

        // Only the horizontal offset is used: the footer is shifted by the same scrollX so it
        // stays in the visible window while the columns scroll, for example scrollX 120 moves the
        // footer 120 px.
        this.horizontalScrollView.setOnScrollListener(object : CustomHorizontalScrollView.onScrollListener {
                    override fun onScrollStateChanged(scrollState: Int) {
                    }

                    override fun onScrollChange(
                        scrollX: Int,
                        scrollY: Int,
                        oldScrollX: Int,
                        oldScrollY: Int
                    ) {
                        val recordListAdapterHeaderFooterImpl =
                            headerFooterImpl as? RecordListAdapterHeaderFooterImpl
                        recordListAdapterHeaderFooterImpl?.setTranslationXForFooter(scrollX.toFloat())
                    }
                })

        this.swiperefreshview
            .setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(mActivity, R.color.table_report_swiperefresh_bgcolor)
            )
        // The refresh spinner uses the theme text color on the table's own spinner background.
        val themeTextColor: Int = ZCBaseUtilKt.getThemeTextColor(mActivity)
        this.swiperefreshview.setColorSchemeColors(themeTextColor)

        this.noRecordsTextView.setIsFixedFontSize(false)
        // Pull-to-refresh starts disabled; it is enabled below once customProperties is known, and
        // the scroll listener later allows it only while the first row is fully visible.
        swiperefreshview.setEnabled(false)
        swiperefreshview.setOnRefreshListener { pullToRefreshAction() }

        this.recyclerView.setLayoutManager(LinearLayoutManager(mActivity))
        recyclerView.setNestedScrollingEnabled(true)

        recyclerView.setTag(R.id.fontScaleHelper, this)


        // Runs on each vertical scroll to toggle pull-to-refresh and to start load-more when the
        // footer comes fully into view.
        this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The hard cast assumes buildHeaderForTableReport has already set the adapter.
                val adapter =
                    recyclerView.getAdapter() as TableViewListReportAdapter
                val layoutManager = recyclerView.getLayoutManager() as LinearLayoutManager
                val firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition()
                // While a refresh is running the enabled state is left alone so the spinner is not
                // cut off.
                if (!swiperefreshview.isRefreshing()) {
                    swiperefreshview.setEnabled((customProperties.isPullToRefreshEnabled) && (firstCompletelyVisibleItemPosition == 0))
                }
                val report = viewModel.getReportFromLiveData()

                // -1 stands for no report or no record list and always fails the recordCount > 0
                // check below.
                var recordCount = -1
                if (report != null) {
                    val recordList = report.getRecords()
                    if (recordList != null) {
                        recordCount = recordList.size
                    }
                }
                val headerFooterHelper = headerFooterImpl
                // Load-more needs a report with records that is not on its last page, no refresh
                // in progress, and a record-list footer helper.
                if (((report != null) && !swiperefreshview.isRefreshing()) && (recordCount > 0) && !report.isLastReached && (headerFooterHelper is RecordListAdapterHeaderFooterImpl)) {
                    // Load-more starts only while the loader footer is on, no network error footer
                    // is shown and the last adapter item is fully visible; with 21 items, position
                    // 20 must be completely on screen. initiateLoadMore itself ignores repeats
                    // while a load is pending.
                    if (headerFooterHelper.showLoaderForLoadMore && !headerFooterHelper.isNetworkErrorFooterEnabled() && (layoutManager.findLastCompletelyVisibleItemPosition() == (adapter.getItemCount() - 1))) {
                        this@TableViewFragment.initiateLoadMore()
                    }
                }
            }
        })

        // Returning true consumes every touch while layout is suppressed or a refresh is running,
        // so the list cannot be scrolled or tapped during pull-to-refresh; otherwise false lets
        // the RecyclerView handle the touch.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if ((!recyclerView.isLayoutSuppressed() && !swiperefreshview.isRefreshing())) {
                    return false
                }
                return true
            }
        })

        // Records get the record divider color and section headers the section header color; the
        // listener lets the decoration ask the current adapter which rows are section headers.
        this.itemDividerDecorator = SectionBasedAdapterItemDividerDecoration(
            mActivity,
            ContextCompat.getColor(mActivity, R.color.table_report_record_divider_color),
            ContextCompat.getColor(
                mActivity, R.color.table_report_section_header_color
            ),
            object : SectionBasedAdapterItemDividerDecoration.AdapterListener {
                // False when no table adapter is set yet, so no section styling is drawn.
                override val isSectionBasedAdapter: Boolean
                    get() {
                        val adapter =
                            recyclerView.getAdapter() as? TableViewListReportAdapter
                        return adapter?.isSectionBasedAdapter() ?: false
                    }

                // Also false without a table adapter, so every position is treated as an ordinary
                // row.
                override fun isSectionHeader(position: Int): Boolean {
                    val adapter = (recyclerView.getAdapter() as? TableViewListReportAdapter)
                    return adapter?.isSectionHeader(position) ?: false
                }
            }
        )

        // The last item of each section gets no divider; the last item of the whole list is
        // toggled in performActionsAfterRecordsUpdate.
        this.itemDividerDecorator
            .setLastSectionItemDividerEnabled(false)

        this.recyclerView.addItemDecoration(this.itemDividerDecorator)

        // Hidden by default; performActionsAfterRecordsUpdate shows it only for an empty result
        // with criteria applied, and only styled here when Zia search is enabled.
        this.ziaSearchButton.setVisibility(View.GONE)
        if (ZCBaseUtil.isZiaSearchEnabled()) {
            this.ziaSearchButton.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
            this.ziaSearchButton.text =
                mActivity.resources.getString(R.string.ziasearch_searchacrossapps)
            val ripple = ZCViewUtil.getZiaSearchButtonRipple(mActivity, this.ziaSearchButton)
            this.ziaSearchButton.setBackground(ripple)
            // A tap before any report has loaded does nothing.
            this.ziaSearchButton.setOnClickListener {
                val report = viewModel.getReportFromLiveData()
                if (report != null) {
                    ZCViewUtil.doZiaSearch(report)
                }
            }
        }

        // With no component the view is bound but no container, observers or fetch are set up.
        if (viewModel.zcComponent == null) {
            return
        }
        // The container helper survives view recreation because it is only created when absent.
        if (fragmentContainerUIBuilderImpl == null) {
            fragmentContainerUIBuilderImpl =
                provideFragmentContainerImpl(arguments)
        }
        // customProperties must be assigned before anything below reads it, and it depends on the
        // container helper chosen just above, since getCustomProperties asks that helper first.
        this.customProperties = this.getCustomProperties(reportProperties)
        val fragmentContainerUIBuilderImpl = this.fragmentContainerUIBuilderImpl
        fragmentContainerUIBuilderImpl?.onFragmentViewCreated(
            view,
            fragmentView.parent as? ViewGroup
        )

        if (fragmentContainerUIBuilderImpl != null) {
            // The !! relies on the zcComponent null check earlier in this method.
            fragmentContainerUIBuilderImpl.configureTitleView(viewModel.zcComponent!!.componentName)
        }
        this.swiperefreshview.setEnabled(this.customProperties.isPullToRefreshEnabled)


        // The bottom sheet handler is created before the observers are registered, so the first
        // record and action results already find it.
        if (customProperties.showSummaryInBottomSheet) {
            initializeBottomSheetLayoutAndHandler(view)
        }

        // Uses the header text color from customProperties, so it has to follow their assignment.
        updateSelectAllCheckBoxColor(selectAllCheckBox)

        // Outside bulk mode a tap does nothing; in bulk mode it selects everything unless all
        // records are already selected, so a partial selection becomes a full one and a full
        // selection is cleared.
        this.selectAllCheckBox
            .setOnClickListener(View.OnClickListener {
                val adapter = recyclerView.getAdapter() as TableViewListReportAdapter?
                    ?: return@OnClickListener
                if (adapter.isBulkActionMode) {
                    adapter.toggleSelectionForAllRecords(!adapter.isAllRecordsSelected())
                    adapter.notifyDataSetChanged()
                    updateBulkSelectionBottomBarLayout()
                }
            })

        // Observers are registered before the fetch below so the first emission is not missed.
        initializeObservers(view)

        val properties = asyncProperties(viewModel) {
        }
        val isFromSaveOfflineOrDownloadNotification: Boolean =
            mActivity.getIntent().getBooleanExtra("FROM_SAVE_OFFLINE", false)
                    || mActivity.getIntent().getBooleanExtra("IS_FROM_FILES_DOWNLOADING_NOTIFICATION", false)

        // These properties are the ones later carried by the initial report resource, so the
        // loading screen and the first result share them.
        ZCComponentUtil.customizeLoadingUIForComponent(view, viewModel.zcComponent!!, properties)
        val args = arguments
        var viewInfoAvailableOnActivityIntent = false
        var isCacheView = false
        var viewInfoAvailableOnSelfArguments = false
        var isStartOfflineViewWithLoad = false
        var isForceStartOfflineViewWithLoad = false
        // Without arguments every flag stays false and the fetch choice below falls through to
        // offline, cache or network.
        if (args != null) {
            viewInfoAvailableOnActivityIntent = args.getBoolean("IS_VIEW_ALREADY_FETCHED", false)
            isCacheView = args.getBoolean("IS_FETCHED_VIEW_FROM_CACHE", false)
            // The offline view may load when either the argument or the activity intent's ISCACHED
            // extra says so.
            isStartOfflineViewWithLoad =
                (args.getBoolean("IS_OFFLINE_VIEW_CAN_LOAD", false)
                        || mActivity.getIntent().getBooleanExtra("ISCACHED", false))
            isForceStartOfflineViewWithLoad = args.getBoolean("IS_FORCE_LOAD_OFFLINE_VIEW", false)
        }
        // When the caller already fetched the report into ZOHOCreator.currentView it is reused,
        // but only if the view model holds no report yet, which keeps a report retained across
        // recreation.
        if (viewInfoAvailableOnActivityIntent && viewModel.reportLiveData.value == null) {
            val zCView: ZCReport? = ZOHOCreator.currentView
            if (zCView != null) {
                val reportObjectHolder: ReportObjectHolder<ZCReport> =
                    ReportObjectHolder<ZCReport>(zCView, false, isCacheView)
                // A cached view is tagged 1003 so the report observer starts a background refresh
                // once it is shown.
                if (isCacheView) {
                    properties.actionID = 1003
                }
                // The shared record count is copied unless it is still loading; a count resource
                // holding 250 sets totalNoOfRecords to 250, and a missing resource or missing data
                // sets -1, which the count observer treats as unknown.
                val recordCountResource = (viewModel.recordCountLiveData.value as Resource<Int>?)
                if (recordCountResource?.status != ResourceStatus.LOADING) {
                    val report = reportObjectHolder.report
                    report.totalNoOfRecords = recordCountResource?.data ?: -1
                }
                // postValue delivers later on the main thread, so reportLiveData.value is still
                // null right after this call; the flag set below is what keeps the fetch logic
                // from starting a second load.
                viewModel.reportLiveData
                    .postValue(Resource.success(reportObjectHolder, properties))

                viewInfoAvailableOnSelfArguments = true
            }
        }

        // Offline details are configured first because isUserViewingOfflineView, read just below,
        // depends on them.
        viewModel.configureOfflineDetailsForComponent(
            viewModel.zcComponent!!,
            isStartOfflineViewWithLoad,
            isForceStartOfflineViewWithLoad
        )
        // Only when no report is held or posted: an offline view or forced offline load switches
        // the container to offline mode and fetches with false as the second argument; otherwise a
        // cache-eligible component loads from cache tagged 1003, followed by a background refresh;
        // otherwise it loads from the network.
        if ((viewModel.reportLiveData.value == null) && !viewInfoAvailableOnSelfArguments) {
            if (viewModel.isUserViewingOfflineView() || isForceStartOfflineViewWithLoad) {
                fragmentContainerUIBuilderImpl?.toggleOfflineAndOnlineMode(true, ZCBaseUtil.isNetworkAvailable(mActivity))
                this.viewModel.fetchReportFromNetwork(viewModel.zcComponent!!, false, properties)
            } else if (ZCOfflineUtil.shouldLoadFromCache(viewModel.zcComponent!!)) {
                properties.actionID = 1003
                this.viewModel.fetchReportFromCache(
                    viewModel.zcComponent!!,
                    ZCBaseUtil.isNetworkAvailable(mActivity),
                    properties
                )
            } else {
                this.viewModel.fetchReportFromNetwork(
                    viewModel.zcComponent!!,
                    ZCBaseUtil.isNetworkAvailable(mActivity),
                    properties
                )
            }
        }
    }

    /**
     * Returns the activity-container builder when the view container is the default activity type
     * or the arguments set IS_ACTIVITY_CONTAINER, the embed builder for the default embed type,
     * and null for any other type; the embed branch needs a non-null zcComponent. Subclasses may
     * override it to supply their own builder.
     */
    protected open fun provideFragmentContainerImpl(fragmentArguments: Bundle?): ListReportFragmentContainerUIBuilderHelper<TableReportCustomProperties>? {
        var fragmentContainerUIBuilder: ListReportFragmentContainerUIBuilderHelper<TableReportCustomProperties>? =
            null
        if ((this.viewContainer.type === ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER)
            || ((fragmentArguments != null) && fragmentArguments.getBoolean("IS_ACTIVITY_CONTAINER", false))
        ) {
            fragmentContainerUIBuilder =
                TableReportAbstractActivityContainerUIBuilder(mActivity, this)
        } else if ((this.viewContainer.type
                    === ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER)
        ) {
            fragmentContainerUIBuilder = TableReportEmbedContainerUIBuilder(
                mActivity,
                this, (this.zcComponent)!!
            )
        }

        return fragmentContainerUIBuilder
    }

    override fun getFragmentView(): View? {
        // Reading it before onViewCreated has bound fragmentView throws, since the field is
        // lateinit.
        return this.fragmentView
    }

    override fun reloadComponent() {
        // A reload clears the shown records and refetches rather than rebuilding the whole report.
        initiateReportRefreshAfterClearingRecordsInUI()
    }


    private fun initializeObservers(view: View) {
        // A finished count is written into the report model before the footer count and bulk
        // selection text are refreshed; while the count loads, the animation starts only if the
        // report's total is still unknown (-1), and any finished state ends it.
        viewModel.recordCountLiveData.observe(viewLifecycleOwner) { recordCountResource ->
            val report = viewModel.getReportFromLiveData()
            if (recordCountResource.status != ResourceStatus.LOADING) {
                viewModel.updateRecordsCountInModel(recordCountResource.data)
            }
            reportFooterMenuLayoutBuilder?.updateRecordsCount()
            updateBulkSelectionBottomBarLayout()
            if (recordCountResource.status == ResourceStatus.LOADING) {
                if ((report != null) && (report.totalNoOfRecords == -1)) {
                    reportFooterMenuLayoutBuilder?.initiateRecordCountLoadAnimation()
                }
            } else {
                reportFooterMenuLayoutBuilder?.endRecordCountLoadAnimation()
            }
        }

        // The report observer is the single place where a new report reaches the UI: success
        // rebuilds everything through performReportUpdate, and error or loading go through the
        // default screen handling.
        viewModel.reportLiveData.observe(viewLifecycleOwner) { reportResource ->
            val actionId = reportResource.asyncProperties.actionID
            // 1003: report loaded from cache
            val isBackgroundRefreshed = (actionId == 1003)
            // Any non-loading result lifts the layout suppression set by pull-to-refresh; for
            // pull-to-refresh results (1002) it also stops the spinner and re-enables the list.
            if (reportResource.status != ResourceStatus.LOADING) {
                this.recyclerView.suppressLayout(false)
                if (actionId == 1002) {
                    this.swiperefreshview.setRefreshing(false)
                    this.recyclerView.setEnabled(true)
                }
            }
            if (reportResource.status === ResourceStatus.SUCCESS) {
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                    mActivity,
                    view,
                    reportResource
                )
                // A report served from cache immediately starts a network refresh, whose result
                // replaces reportLiveData and passes through this observer again.
                if ((reportResource.asyncProperties.actionID == 1003)) {
                    this.initiateBackgroundRefresh()
                }
                val reportObjectHolder = reportResource.data
                val report =
                    reportObjectHolder?.report
                // performReportUpdate reads reportLiveData itself, so it sees this same resource.
                this.performReportUpdate()

                // Open-url entries attached to the component are opened once the report is on
                // screen.
                if ((viewModel.zcComponent != null) && !(viewModel.zcComponent!!.openUrlList.isEmpty())) {

                    ZCBaseUtil.openUrl(
                        "", mActivity, this,
                        null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 25,
                        viewModel.zcComponent!!.openUrlList
                    )
                }

                // The last argument is true only for the first result not served from cache. A
                // direct network load sends true and marks the fetch done; a cache load sends
                // false and leaves isInitialFetchCompleted false, so the background refresh result
                // that follows sends true; later reloads send false.
                this.dispatchReportLoadedState(
                    mActivity,
                    report,
                    null,
                    !isBackgroundRefreshed && !viewModel.isInitialFetchCompleted
                )
                viewModel.isInitialFetchCompleted = !isBackgroundRefreshed

                // The old-table prompt uses actionHandler created in performReportUpdate above,
                // and the list is cleared afterwards so a later emission of the same holder does
                // not prompt again.
                if (reportObjectHolder != null) {
                    val oldTableNamesList = reportObjectHolder.oldTableNamesList
                    if (oldTableNamesList != null) {
                        ZCReportUIUtil.checkAndPromptUserActionsForDownloadedViews(
                            oldTableNamesList,
                            mActivity,
                            this, report!!, actionHandler!!
                        )
                        reportObjectHolder.oldTableNamesList = null
                    }
                }
            } else {
                ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                    mActivity,
                    view,
                    reportResource
                )

                // An error reports a null report with its exception, using the same first-fetch
                // rule as success.
                if (reportResource.status === ResourceStatus.ERROR) {
                    this.dispatchReportLoadedState(
                        mActivity,
                        null,
                        reportResource.zcException,
                        !isBackgroundRefreshed && !viewModel.isInitialFetchCompleted
                    )
                    viewModel.isInitialFetchCompleted = !isBackgroundRefreshed
                }
            }
        }

        // Hides the footer menu while a menu-action loader (998) runs, except for load-more; a
        // finished result first goes to onUpdateRecordsFromResource for footer and bottom sheet
        // handling, then successful records go to report.addRecords before the UI is resynced. The
        // !! requires a loaded report.
        observerEvent(
            viewModel.recordsUpdated,
            viewLifecycleOwner
        ) { recordsResource: Resource<List<ZCRecord>> ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                mActivity,
                view,
                recordsResource
            )
            // 998: menu action loader, 1001: load more
            if ((recordsResource.status == ResourceStatus.LOADING) && (recordsResource.asyncProperties.loaderType == 998) && (recordsResource.asyncProperties.actionID != 1001)
            ) {
                this.updateFooterMenuLayoutVisibility(View.GONE)
            }

            if (recordsResource.status != ResourceStatus.LOADING) {
                val report = viewModel.getReportFromLiveData()!!
                this.onUpdateRecordsFromResource(recordsResource)
                val records = recordsResource.data
                if ((recordsResource.status === ResourceStatus.SUCCESS) && (records != null)) {
                    report.addRecords(records)
                    performActionsAfterRecordsUpdate()
                }
            }
        }

        // Shows loading or error screens for action execution, hides the footer menu during a 998
        // loader, and hands successful results to handleActionAfterExecutingZCAction without a
        // network refresh.
        observerEvent(
            viewModel.actionResultLiveData,
            viewLifecycleOwner
        ) { actionResultHolderEvent: Resource<ListReportZCActionUIHolder> ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                mActivity,
                view,
                actionResultHolderEvent
            )
            if ((actionResultHolderEvent.status == ResourceStatus.LOADING) && (actionResultHolderEvent.asyncProperties.loaderType == 998)
            ) {
                this.updateFooterMenuLayoutVisibility(View.GONE)
            }
            val actionResultHolder = actionResultHolderEvent.data
            if ((actionResultHolderEvent.status === ResourceStatus.SUCCESS) && (actionResultHolder != null)) {
                handleActionAfterExecutingZCAction(
                    actionResultHolder, false, actionResultHolderEvent.asyncProperties
                )
            }
        }

        // On success the action handler processes the report-level action and, through the
        // callback, the report is cleared and refetched; the !! calls require a loaded report and
        // non-null data.
        observerEvent(
            viewModel.reportLevelActionLiveData, viewLifecycleOwner
        ) { reportActionConfig: Resource<ZCAction> ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(
                mActivity,
                view,
                reportActionConfig
            )

            if (reportActionConfig.status === ResourceStatus.SUCCESS) {
                actionHandler!!.handleReportLevelActionResult(
                    reportActionConfig.data!!
                ) {
                    initiateReportRefreshAfterClearingRecordsInUI()
                }
            }
        }
    }

    /**
     * The swipe refresh layout is the container resized by the bottom sheet code and reset to full
     * size while the sheet moves.
     */
    val scrollViewContainer: View
        get() {
            return swiperefreshview
        }


    /**
     * Asks the container helper for its properties and falls back to new defaults built from the
     * activity when there is no helper or it returns null.
     */
    open fun getCustomProperties(reportProperties: ReportProperties?): TableReportCustomProperties {
        var customProperties: TableReportCustomProperties? = null
        if (fragmentContainerUIBuilderImpl != null) {
            customProperties = fragmentContainerUIBuilderImpl!!
                .getReportCustomProperties(this.reportProperties) as TableReportCustomProperties?
        }
        return customProperties ?: TableReportCustomProperties(mActivity)
    }

    /**
     * Builds the column header row of the table and sets the adapter for the recyclerview
     * with the report data
     */
    private fun buildHeaderForTableReport() {
        // Throws when no report is held, so this method is only called after a successful report
        // emission.
        val report = viewModel.requireReportFromLiveData()

        // Only ZCColumn entries of the listing columns are kept.
        val recordListingColumns: List<ZCColumn>? = report.getRecordListingColumns()?.filterIsInstance<ZCColumn>()

        // The report must have at least one quick-view datablock; an empty list throws here.
        val datablockForQuickView = report.getQuickViewDatablocksList()[0]

        val collectionList: MutableList<Any> = ArrayList()
        // The record action stored under key 7 of the datablock's action map supplies action
        // buttons that become extra table columns.
        val quickViewMenuAction = (datablockForQuickView.datablockActionsMap[7] as ZCRecordAction?)

        if (recordListingColumns != null) {
            collectionList.addAll(recordListingColumns)
            // Each action is inserted at its buttonPosition in the list as it grows, so later
            // positions count earlier insertions; columns [A, B, C] with an action at position 1
            // give [A, action, B, C], and a position past the list size throws.
            if (quickViewMenuAction != null) {
                for (action: ZCAction in quickViewMenuAction.actions) {
                    val position = action.buttonPosition
                    collectionList.add(position, action)
                }
            }

            // Hidden columns are dropped after the actions are inserted, so action positions count
            // hidden columns; [hidden A, action, B] becomes [action, B].
            val recordListingColumnsItr = collectionList.iterator()
            while (recordListingColumnsItr.hasNext()) {
                val existingElement: Any = recordListingColumnsItr.next()
                if (existingElement is ZCColumn) {
                    if (existingElement.isHidden) {
                        recordListingColumnsItr.remove()
                    }
                }
            }

            // For grouped reports each group-by column is removed from the table columns, matched
            // by equals.
            if (report.isGrouped) {
                val groupByColumns: List<ZCColumn>? = report.getGroupByColumns()
                if (groupByColumns != null) {
                    for (tempGroupByColumn: ZCColumn in groupByColumns) {
                        val quickViewRecordListingColumnItr = collectionList.iterator()
                        while (quickViewRecordListingColumnItr.hasNext()) {
                            val existingElemet = quickViewRecordListingColumnItr.next()
                            if (existingElemet is ZCColumn) {
                                if (existingElemet == tempGroupByColumn) {
                                    quickViewRecordListingColumnItr.remove()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The row is rebuilt from scratch, which is also what happens on a font scale change.
        fieldNameHeaderContainer.removeAllViews()
        view!!.findViewById<FrameLayout>(R.id.table_header_parent_layout)
            .setBackgroundColor(customProperties.tableHeaderColor)
        this.fieldNameHeaderContainer.visibility = View.VISIBLE

        val columnsWidthList: MutableList<Int> = ArrayList()
        var totalColumnsWidth = 0
        val inflater: LayoutInflater = LayoutInflater.from(mActivity)
        // One header cell is inflated per entry: actions show their action name, columns their
        // display name, and AR fields are flagged for a wider column.
        for (element in collectionList) {
            var arField = false

            val columnHeaderItem = inflater.inflate(
                R.layout.layout_for_table_report_header,
                fieldNameHeaderContainer, false
            ) as ZCCustomTextView
            columnHeaderItem.setTextColor(customProperties.tableHeaderTextColor)
            if (element is ZCAction) {
                columnHeaderItem.text = (element).actionName
            } else if (element is ZCColumn) {
                val field: ZCField = element
                columnHeaderItem.text = field.displayName
                arField = (ZCFieldType.AR_FIELD == field.type)
            }
            var itemWidth = 0
            // measure(0, 0) uses UNSPECIFIED in both directions, so the measured width is the
            // cell's natural width for its text.
            columnHeaderItem.measure(0, 0)
            // AR field columns get at least 250 dp; a 90 px header on a density-2 screen becomes
            // max(90, 500) = 500 px.
            if (arField) {
                itemWidth = columnHeaderItem.getMeasuredWidth()
                val arFieldPrefColumnWidth: Int = ZCBaseUtil.dp2px(250, mActivity)
                itemWidth = max(itemWidth, arFieldPrefColumnWidth)
            } else {
                // Other columns take the width of their header text
                itemWidth = columnHeaderItem.getMeasuredWidth()

            }

            // The minimum width is what keeps the header cell from shrinking below the width
            // recorded for the adapter.
            columnHeaderItem.setMinimumWidth(itemWidth)

            // columnsWidthList and totalColumnsWidth, in the same order as collectionList, are
            // handed to the adapter so record cells line up with the header cells.
            columnsWidthList.add(itemWidth)
            totalColumnsWidth += itemWidth
            fieldNameHeaderContainer.addView(columnHeaderItem)
        }
        this.fieldNameHeaderContainer.measure(0, 0)
        // Before layout the fragment view width is 0, so the screen width is used instead.
        val viewWidth = if ((view!!.width > 0)) view!!.width else resources.displayMetrics.widthPixels


        // totalColumnsWidth is the cumulative width of all the columns,
        // including the action columns
        if (totalColumnsWidth < headerLayoutMinimumWidth) {
            // Keeps the header row at least as wide as the view plus the checkbox column.
            fieldNameHeaderContainer
                .setMinimumWidth(headerLayoutMinimumWidth)
        }

        if ((totalColumnsWidth < viewWidth)) {
            // When the columns don't fill the available width,
            // the width is distributed evenly across all columns.
            if (fieldNameHeaderContainer.getChildCount() > 0) {
                // Integer division spreads the view width evenly and drops the remainder: 1080 px
                // over 4 columns gives 270 each, over 7 columns 154 each. columnsWidthList is
                // updated but totalColumnsWidth keeps the measured sum.
                val fixedWidth: Int = viewWidth / fieldNameHeaderContainer.getChildCount()
                for (i in 0 until fieldNameHeaderContainer.getChildCount()) {
                    fieldNameHeaderContainer.getChildAt(i).setMinimumWidth(fixedWidth)
                    columnsWidthList[i] = fixedWidth
                }
            }
        }

        // A new adapter is created on every call, taking the report's groups and records, the
        // mixed column and action list, the widths and the action handler.
        val tempReportDataList = report.getGroups()
        val tableViewOriginalList = report.getRecords()

        val adapter = TableViewListReportAdapter(
            mActivity,
            this,
            report,
            tempReportDataList,
            tableViewOriginalList,
            collectionList,
            actionHandler!!,
            columnsWidthList,
            totalColumnsWidth
        )
        this.recyclerView.setAdapter(adapter)
    }

    /**
     * Records are cleared in the view model and the adapter, bulk mode is left without animation
     * and the footers are switched off before fetchRecords runs, so the list stays empty while the
     * new fetch is pending.
     */
    private fun initiateReportRefreshAfterClearingRecordsInUI() {
        viewModel.clearRecords()
        val adapter = recyclerView.getAdapter() as? TableViewListReportAdapter
        if (adapter != null) {
            adapter.setRecords(null, null)
            cancelBulkSelection(false)
            adapter.notifyDataSetChanged()
        }

        afterClearingRecordsInUI()
        initiateReportRefresh()
    }

    /**
     * Subclasses can extend this hook; the default turns off the network error, load-more and Zia
     * search footers, and only for a record-list footer helper.
     */
    open fun afterClearingRecordsInUI() {
        val headerFooterHelper = headerFooterImpl
        if (headerFooterHelper is RecordListAdapterHeaderFooterImpl) {
            headerFooterHelper.setNetworkErrorFooterEnabled(false)
            headerFooterHelper.setLoadMoreFooterEnabled(false)
            headerFooterHelper.setZiaSearchBtnFooterEnabled(false)
        }
    }

    private fun initiateReportRefresh() {
        // The refetch uses default async properties with no action ID.
        val asyncProperties = asyncProperties(viewModel) {
        }
        viewModel.fetchRecords(
            ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties
        )
    }

    /**
     * Any script refresh reloads the records and always reports the refresh as handled.
     */
    override fun handleScriptRefresh(actionList: List<ZCOpenUrl>?): Boolean {
        initiateReportRefreshAfterClearingRecordsInUI()
        return true
    }

    /**
     * The shadow follows the footer's visibility only when footer shadows are enabled; otherwise
     * it stays GONE.
     */
    private fun updateFooterMenuLayoutVisibility(layoutVisibility: Int) {
        this.footerMenuLayout.setVisibility(layoutVisibility)
        if ((this.customProperties.isFooterShadowEnabled)) {
            this.shadowView.visibility = layoutVisibility
        } else {
            this.shadowView.visibility = View.GONE
        }
    }

    private fun performActionsAfterRecordsUpdate() {
        // The !! and the adapter cast require a loaded report and an adapter set by
        // buildHeaderForTableReport.
        val report = viewModel.getReportFromLiveData()!!
        (recyclerView.getAdapter() as TableViewListReportAdapter).setRecords(
            report.getGroups(), report.getRecords()
        )
        // An empty result shows the no-records message; the footer menu and Zia search button stay
        // visible only when the report has criteria applied, and are hidden otherwise.
        if (report.getRecords().isEmpty()) {
            noRecordsLayout.setVisibility(View.VISIBLE)
            if (viewModel.isCriteriaAppliedForReport(report)) {
                updateFooterMenuLayoutVisibility(View.VISIBLE)
                ziaSearchButton.setVisibility(View.VISIBLE)
            } else {
                updateFooterMenuLayoutVisibility(View.GONE)
                ziaSearchButton.setVisibility(View.GONE)
            }
        } else {
            noRecordsLayout.setVisibility(View.GONE)
            ziaSearchButton.setVisibility(View.GONE)
            updateFooterMenuLayoutVisibility(View.VISIBLE)
        }
        // The container learns whether any records exist.
        fragmentContainer?.configureContainerIfHeaderLayoutAvailable(!report.getRecords().isEmpty())

        // When the last page is reached and Zia search can be offered in this report, the final
        // row gets no divider.
        if (report.isLastReached && ZCViewUtil.canShowZiaSearchInReport(report)) {
            itemDividerDecorator.setLastItemDividerEnabled(false)
        } else {
            itemDividerDecorator.setLastItemDividerEnabled(true)
        }

        // Footers are set before the footer menu is refreshed and the adapter notified.
        this.onRecordsUpdated()

        if (this.reportFooterMenuLayoutBuilder != null) {
            this.reportFooterMenuLayoutBuilder!!.refreshLayout()
        }
        // If a count is still loading, its animation is restarted (which needs the footer menu
        // builder); otherwise a new count fetch starts, so each records update refreshes the
        // count.
        val recordResource = viewModel.recordCountLiveData.value as Resource<Int>?
        if (recordResource?.status === ResourceStatus.LOADING) {
            this.reportFooterMenuLayoutBuilder!!.initiateRecordCountLoadAnimation()
        } else {
            viewModel.fetchRecordCount()
        }

        this.updateBulkSelectionBottomBarLayout()
        this.enableActions()
        // notifyDataSetChanged comes last so rows are rebound with the new records, footers and
        // bulk state together.
        this.recyclerView.getAdapter()?.notifyDataSetChanged()
    }

    private fun enableActions() {
        // Invalidating the menu makes onCreateOptionsMenu rebuild it from the current report and
        // bulk state.
        mActivity.invalidateOptionsMenu()
    }

    /**
     * Only jobs for this component, matched by app owner, app link name and component link name,
     * update its offline download state.
     */
    override fun onJobFinished(zcApp: ZCApplication, zcComp: ZCComponent, e: Exception?) {
        super<OfflineServiceClientCallback>.onJobFinished(zcApp, zcComp, e)
        val component = this.zcComponent
        if ((component != null) && (zcApp.appOwner == component.appOwner)
            && (zcApp.appLinkName == component.appLinkName)
            && (zcComp.componentLinkName == component.componentLinkName)
        ) {
            changeZCViewDownloadDetails()
        }
    }

    private fun changeZCViewDownloadDetails() {
        // The handler updates the save-offline state and the menu is redrawn only when its
        // callback passes true.
        this.actionHandler?.handleZCViewOfflineAction(
            ZCActionType.SAVE_OFFLINE
        ) { shouldInvalidate: Boolean ->
            if (shouldInvalidate) {
                mActivity.invalidateOptionsMenu()
            }
        }
    }

    /**
     * Called after the records of the report are shown in the list.
     * Updates the load more, network error and Zia search footers.
     */
    open fun onRecordsUpdated() {
        // An empty report turns all three footers off; otherwise load-more is on until the last
        // page, the network error footer is cleared, and, when Zia search is enabled, the Zia
        // footer replaces load-more once the last page is reached and the report allows it. With
        // Zia search disabled the Zia footer flag is left as it was.
        val report = viewModel.getReportFromLiveData()!!
        val headerFooterHelper = headerFooterImpl
        if (headerFooterHelper is RecordListAdapterHeaderFooterImpl) {
            if (report.getRecords().isEmpty()) {
                headerFooterHelper.setLoadMoreFooterEnabled(false)
                headerFooterHelper.setNetworkErrorFooterEnabled(false)
                headerFooterHelper.setZiaSearchBtnFooterEnabled(false)
            } else {
                headerFooterHelper.setLoadMoreFooterEnabled(!report.isLastReached)
                headerFooterHelper.setNetworkErrorFooterEnabled(false)
                if (ZCBaseUtil.isZiaSearchEnabled()) {
                    val enableZiaSearchAsLoadMoreView = ((report
                        .isLastReached) && ZCViewUtil.canShowZiaSearchInReport(report))
                    headerFooterHelper.setZiaSearchBtnFooterEnabled(enableZiaSearchAsLoadMoreView)
                }
            }
        }
    }

    /**
     * A failed or empty load-more (1001) swaps the loader footer for the network error footer,
     * whose retry is handled in provideHeaderFooterImpl; for the bottom sheet, a successful
     * load-more refreshes the open summary while any other records update closes the sheet without
     * animation.
     */
    open fun onUpdateRecordsFromResource(recordsResource: Resource<List<ZCRecord>>) {
        val headerFooterHelper = headerFooterImpl
        if (headerFooterHelper is RecordListAdapterHeaderFooterImpl) {
            // 1001: load more
            if (((recordsResource.status !== ResourceStatus.SUCCESS) || (recordsResource.data == null)) && (recordsResource.asyncProperties.actionID == 1001)
            ) {
                headerFooterHelper.setLoadMoreFooterEnabled(false)
                headerFooterHelper.setNetworkErrorFooterEnabled(true)
                headerFooterHelper.setZiaSearchBtnFooterEnabled(false)
                val adapter = recyclerView.getAdapter()
                adapter?.notifyDataSetChanged()
            }
        }

        if (recordsResource.asyncProperties.actionID == 1001) {
            if (recordsResource.status === ResourceStatus.SUCCESS) {
                bottomSheetLayoutHandler?.updateRecordSummaryFragment()
            }
        } else {
            bottomSheetLayoutHandler?.closeBottomSheet(false)
        }
    }

    /**
     * Subclasses may supply their own helper; the default uses 12 as the top and bottom padding of
     * the Zia footer.
     */
    open fun provideHeaderFooterImpl(report: ZCReport): CustomRecyclerViewHeaderFooterHelper {
        val configuration =
            RecordListAdapterHeaderFooterImpl.Configuration()
        configuration.ziaFooterTopPadding = 12
        configuration.ziaFooterBottomPadding = 12
        val recordAdapterCarrierFooterImpl: RecordListAdapterHeaderFooterImpl =
            RecordListAdapterHeaderFooterImpl(mActivity, report, configuration)
        val layoutParams: RecyclerView.LayoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        // The footer is as wide as the fragment view, not the table, and the horizontal scroll
        // listener shifts it by scrollX so it stays in view; view!! requires the view to exist.
        layoutParams.width = view!!.width
        recordAdapterCarrierFooterImpl.layoutParams = layoutParams
        recordAdapterCarrierFooterImpl.setCallback(object : RecordListAdapterHeaderFooterImpl.Callback {
                // Tapping the loader footer starts load-more directly.
                override fun onLoadMoreLayoutClicked() {
                    this@TableViewFragment.initiateLoadMore()
                }

                // Retry works only with a network connection: the error footer is replaced by the
                // loader before load-more starts; without a network a toast is shown and the
                // footers stay as they are.
                override fun onRetryLayoutClicked() {
                    if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                        recordAdapterCarrierFooterImpl.setLoadMoreFooterEnabled(
                            true
                        )
                        recordAdapterCarrierFooterImpl.setNetworkErrorFooterEnabled(
                            false
                        )

                        val adapter = recyclerView.getAdapter()
                        adapter?.notifyDataSetChanged()
                        this@TableViewFragment.initiateLoadMore()
                    } else {
                        ZCToast.makeText(
                            mActivity,
                            mActivity.resources.getString(R.string.commonerror_nonetwork),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })

        return recordAdapterCarrierFooterImpl
    }

    protected fun initiateLoadMore() {
        // peekContent reads the pending event without consuming it, so a load still in progress
        // blocks a second request.
        val recordResource = viewModel.recordsUpdated.value
        if ((recordResource != null) && (recordResource.peekContent()?.status === ResourceStatus.LOADING)
        ) {
            return
        }

        val asyncProperties = asyncProperties(viewModel) {
            // 1001 marks the request as load-more for the records observer and
            // onUpdateRecordsFromResource.
            actionID = 1001
        }
        viewModel.loadMoreRecords(
            ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties
        )
    }

    /**
     * Order matters: the action handler must exist before buildHeaderForTableReport passes it to
     * the adapter, the adapter must exist before the footer helper and item listener are attached,
     * and the footer menu builder must exist before performActionsAfterRecordsUpdate refreshes it.
     */
    private fun performReportUpdate() {
        val reportObjectHolder: ReportObjectHolder<ZCReport>? =
            (viewModel.reportLiveData
                .value as Resource<ReportObjectHolder<ZCReport>>?)
                ?.data
        // The !! requires reportLiveData to hold data, which the success observer guarantees.
        val report: ZCReport = reportObjectHolder!!.report
        val component = viewModel.zcComponent

        actionHandler =
            ReportActionHandler(mActivity, this, component, report, this, this)

        this.buildHeaderForTableReport()
        val adapter = recyclerView.getAdapter() as TableViewListReportAdapter
        val recordListHeaderFooterImpl =
            this.provideHeaderFooterImpl(report) as RecordListAdapterHeaderFooterImpl
        this.headerFooterImpl = recordListHeaderFooterImpl
        adapter.setHeaderFooterHelper(recordListHeaderFooterImpl)
        // Row clicks refresh the bulk selection count and select-all state; reaching the adapter's
        // selection limit shows the limit snackbar.
        adapter.adapterItemListener = (object : TableViewListReportAdapter.AdapterItemListener {
            override fun onItemClicked() {
                updateBulkSelectionBottomBarLayout()
            }

            override fun onMaximumNoOfRecordsSelected() {
                showMaximumRecordsSelectedErrorMessage()
            }
        })


        // The no-records text is taken from the report, falling back to the common no-records
        // string.
        noRecordsTextView.text = ZCViewUtil.getMessage(mActivity, report, R.string.commonerror_norecords)
        reportFooterMenuLayoutBuilder =
            ReportFooterMenuLayoutBuilder(
                mActivity, zcComponent!!, report,
                report.headerMenuAction, actionHandler!!, this.footerMenuLayout,
                object : ReportFooterMenuLayoutBuilder.Helper {
                    // The aggregate summary reads the global current component and view, so both
                    // are set before the fragment replaces the drawer content;
                    // commitAllowingStateLoss lets the commit go through even after the state was
                    // saved, and the right drawer opens.
                    override fun onRecordCountLayoutClicked() {
                        val aggregateSummaryFragment = ReportAggregateSummaryFragment()

                        ZOHOCreator.currentComponent = zcComponent
                        ZOHOCreator.currentView = report

                        val fm = childFragmentManager
                        val transaction = fm.beginTransaction()
                        transaction.replace(
                            R.id.aggregate_summary_container, aggregateSummaryFragment
                        )
                        transaction.commitAllowingStateLoss()

                        fragmentView.openDrawer(Gravity.RIGHT)
                    }
                })
        // initialize runs before buildFromRecordAction.
        reportFooterMenuLayoutBuilder!!.initialize()
        reportFooterMenuLayoutBuilder!!.buildFromRecordAction()
        val customFilters = report.getCustomFilters()
        // Custom filters are offered only for an online report that has filters; picking one
        // stores it on the report and reloads the records.
        if (!customFilters.isNullOrEmpty() && !report.isShowingOfflineView) {
            fragmentContainerUIBuilderImpl?.setCustomFilterView(report) { customFilter ->
                report.setSelectedCustomFilter(customFilter)
                initiateReportRefreshAfterClearingRecordsInUI()
            }
        } else {
            fragmentContainerUIBuilderImpl?.removeCustomFilterView(report)
        }
        // Each rebuilt report starts with the bulk selection count hidden, without animation.
        this.displayBulkSelectionCountView(false, false)
        fragmentContainerUIBuilderImpl?.toggleOfflineAndOnlineMode(
            report.isShowingOfflineView, ZCBaseUtil.isNetworkAvailable(mActivity)
        )

        this.onReportUpdated()

        this.performActionsAfterRecordsUpdate()
    }

    /**
     * A callback function that is called after making changes (for an abstract implementation)
     * in viewfragment and before calling performActionsAfterRecordsUpdate() function.
     */
    protected open fun onReportUpdated() {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is delegated to the container only once a report is loaded and a container
        // helper exists; the !! calls then require the app, component and view.
        val reportHolderEvent =
            viewModel.reportLiveData.value as Resource<ReportObjectHolder<ZCReport>>?
        var report: ZCReport? = null
        if (reportHolderEvent != null) {
            report = reportHolderEvent.data?.report
        }
        if (report != null) {
            if (fragmentContainerUIBuilderImpl != null) {
                fragmentContainerUIBuilderImpl!!.onCreateOptionsMenu(
                    menu, inflater, viewModel.zcApp!!, zcComponent!!, report, view!!,
                    fragmentHelper
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without an attached activity the hosting activity is finished and the result is dropped.
        if (activity == null) {
            this.mActivity.finish()
            return
        }

        val fragmentContainer = this.fragmentContainer
        if (fragmentContainer != null) {
            // Results go first to the container, then to the script-action handler; either can
            // consume them.
            if (fragmentContainer.interceptOnActivityResult(requestCode, resultCode, data)) {
                return
            }
        }

        if (ZCReportUIUtil.handleScriptActionsInReport(
                this.mActivity, this, requestCode,
                resultCode, data, viewModel
            )
        ) {
            return
        }
        if (recyclerView.getAdapter() == null) {
            return
        }
        // A cancelled result from request codes 10, 11, 22 or 13 to 16 that carries data either
        // triggers a full reload when IS_ERROR_OCCURED is set, returning early, or resyncs the
        // list from the current report.
        if (((resultCode == Activity.RESULT_CANCELED)
                    && ((requestCode == 10)
                    || (requestCode == 11)
                    || (requestCode == 22)
                    || (requestCode in 13..16))) && (data != null)
        ) {
            if (data.getBooleanExtra("IS_ERROR_OCCURED", false)) {
                this.initiateReportRefreshAfterClearingRecordsInUI()
                return
            } else if (viewModel.getReportFromLiveData() != null) {
                this.performActionsAfterRecordsUpdate()
            }
        }
        when (requestCode) {
            // Request 7 with OK leaves bulk mode, signals a data change and reloads.
            7 -> if (resultCode == Activity.RESULT_OK) {
                this.showOrHideBulkActionScreen(false, null, false)
                this.onReportDataChangeActionCompleted()
                this.initiateReportRefreshAfterClearingRecordsInUI()
            }

            10 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // When OPENURL_AND_FINISH_THIS is set, the returned intent itself is started
                    // and this activity finishes; otherwise the current report is resynced without
                    // a reload.
                    if ((data != null) && data.getBooleanExtra("OPENURL_AND_FINISH_THIS", false)) {
                        mActivity.startActivity(data)
                        mActivity.finish()
                    } else if (viewModel.getReportFromLiveData() != null) {
                        this.onReportDataChangeActionCompleted()
                        this.performActionsAfterRecordsUpdate()
                    }
                }
            }

            // Code 11 is the target code used by handleAction for the search, filter, group-by and
            // sort dialog; these codes reload on OK without a data change event.
            11, 13, 14, 22 -> if (resultCode == Activity.RESULT_OK) {
                this.initiateReportRefreshAfterClearingRecordsInUI()
            }

            15, 16 -> if (resultCode == Activity.RESULT_OK) {
                this.onReportDataChangeActionCompleted()
                this.initiateReportRefreshAfterClearingRecordsInUI()
            }

            // The global current component and view are reset for every result of this code; the
            // report reloads unless the result says the open-url was cancelled.
            21 -> {
                ZOHOCreator.currentComponent = viewModel.zcComponent
                ZOHOCreator.currentView = viewModel.getReportFromLiveData()

                if (((data == null) || !data.getBooleanExtra("isCancelledOpenUrl", false))) {
                    this.onReportDataChangeActionCompleted()
                    this.initiateReportRefreshAfterClearingRecordsInUI()
                }
            }
        }
    }

    override fun executeReportActionAsync(action: ZCAction) {
        // The !! requires a loaded report; the loader type 999 and an action-specific message are
        // set before the view model runs the action, whose result arrives through
        // actionResultLiveData.
        val report = viewModel.getReportFromLiveData()!!
        val properties = asyncProperties(viewModel) {
            this.loaderType = 999
            this.loaderText =
                ZCReportUIUtil.getLoaderMessageForAction(mActivity, report, action.type)
        }
        viewModel.executeAction(
            action, properties, ZCBaseUtil.isNetworkAvailable(
                mActivity
            )
        )
    }

    override fun executeReportActionAsync(
        action: ZCAction,
        records: List<ZCRecord>
    ) {
        // Same as the single-action form, but the action runs on the given records.
        val report = viewModel.getReportFromLiveData()!!
        val properties = asyncProperties(viewModel) {
            this.loaderType = 999
            this.loaderText =
                ZCReportUIUtil.getLoaderMessageForAction(mActivity, report, action.type)
        }
        viewModel.executeAction(
            action, records, properties, ZCBaseUtil.isNetworkAvailable(
                mActivity
            )
        )
    }

    override fun showOptionForBulkSelection(action: ZCAction) {
        // Bulk selection always enters with the animation.
        showOrHideBulkActionScreen(true, action, true)
    }

    private fun cancelBulkSelection(needAnimation: Boolean) {
        showOrHideBulkActionScreen(false, null, needAnimation)
    }

    /**
     * The bottom sheet is closed before either branch. Showing enters bulk mode and scrolls the
     * table back to x = 0; hiding acts only when bulk mode is on, so repeated cancels do nothing.
     */
    private fun showOrHideBulkActionScreen(
        show: Boolean,
        action: ZCAction?,
        needAnimation: Boolean
    ) {
        bottomSheetLayoutHandler?.closeBottomSheet(true)
        val adapter = (recyclerView.getAdapter() as TableViewListReportAdapter)
        if (show) {
            adapter.setBulkActionMode(true, action)
            // The animation flag is set before the notify and cleared in a runnable posted to the
            // list, so it is meant to apply only to the rebind requested here.
            adapter.isRunAnimationForBulkSelection = needAnimation
            recyclerView.getAdapter()?.notifyDataSetChanged()
            horizontalScrollView.scrollX = 0
            if (needAnimation) {
                recyclerView.post(Runnable {
                    adapter.isRunAnimationForBulkSelection = false
                })
            }
            // Invalidating the menu lets the container's menu reflect bulk mode.
            mActivity.invalidateOptionsMenu()
            this.displayBulkSelectionCountView(true, needAnimation)
        } else if (adapter.isBulkActionMode) {
            adapter.setBulkActionMode(false)
            adapter.isRunAnimationForBulkSelection = needAnimation
            recyclerView.getAdapter()?.notifyDataSetChanged()
            if (needAnimation) {
                recyclerView.post(Runnable {
                    adapter.isRunAnimationForBulkSelection = false
                })
            }
            mActivity.invalidateOptionsMenu()
            this.displayBulkSelectionCountView(false, needAnimation)
        }
    }

    internal fun updateBulkSelectionBottomBarLayout() {
        // Does nothing without an adapter or report, or outside bulk mode; otherwise it writes the
        // selected count and checks the select-all box exactly when every record is selected.
        val adapter = recyclerView.getAdapter() as TableViewListReportAdapter? ?: return
        val report = viewModel.getReportFromLiveData() ?: return
        if (!adapter.isBulkActionMode) {
            return
        }
        ZCViewUtil.setBulkSelectionRecordsCountInTextview(
            mActivity, report, bulkSelectionRecordsCountView,
            adapter.selectedRecordsCount
        )
        selectAllCheckBox.isChecked = adapter.isAllRecordsSelected()
    }

    internal fun showMaximumRecordsSelectedErrorMessage() {
        // The snackbar sits above the bulk count view, with "1000" filled into the selection-limit
        // message.
        val snackbar = Snackbar.make(
            bulkSelectionRecordsCountView,
            getString(R.string.recordlisting_bulkselection_selection_limit_reached_error, "1000"),
            Snackbar.LENGTH_SHORT
        )
        snackbar.setAnchorView(bulkSelectionRecordsCountView)
        snackbar.show()
    }

    /**
     * Showing acts only when the count view is GONE and hiding only when it is VISIBLE, so
     * repeated calls are no-ops. The !! calls require a loaded report and an adapter.
     */
    private fun displayBulkSelectionCountView(show: Boolean, needAnimation: Boolean) {
        val reportResource =
            (viewModel.reportLiveData.value as Resource<ReportObjectHolder<ZCReport>>?)
        val report = reportResource!!.data!!.report
        val tableViewAdapter = this.recyclerView.getAdapter() as TableViewListReportAdapter
        val viewHtmlTag = zcComponent?.zcHtmlTag
        if (show) {
            if (bulkSelectionRecordsCountView.getVisibility() == View.GONE) {
                updateBulkSelectionBottomBarLayout()
                bulkSelectionRecordsCountView.visibility = View.VISIBLE
                bulkSelectionRecordsCountView.bringToFront()
                // The slide style is used only when the footer menu has zero actions and the
                // view's HTML tag hides the record count; a null headerMenuAction or tag makes the
                // check false and the count view fades in instead.
                val footerMenuIsEmpty = (report.headerMenuAction?.actions?.size == 0)
                if (footerMenuIsEmpty && ((viewHtmlTag != null) && !viewHtmlTag.isShowRecordsCount)) {
                    // The count view starts one footer height below and slides up to 0 over 225
                    // ms; only then is the footer made invisible and the count view brought to
                    // front again.
                    bulkSelectionRecordsCountView.setTranslationY(
                        mActivity.resources.getDimension(R.dimen.footer_height)
                    )
                    val animation =
                        ViewCompat.animate(bulkSelectionRecordsCountView)
                    animation.withEndAction {
                        footerMenuLayout.setVisibility(View.INVISIBLE)
                        bulkSelectionRecordsCountView.bringToFront()
                    }
                    animation.translationY(0f)
                    animation.setDuration(225)
                    animation.start()
                } else {
                    // The other style fades the count view in over 225 ms from a starting alpha of
                    // 0.4.
                    bulkSelectionRecordsCountView.setAlpha(0.4f)
                    bulkSelectionRecordsCountView.animate()
                        .alphaBy(1.0f)
                        .setDuration(225)
                        .start()
                }

                this.showOrHideSelectAllCheckBox(true, needAnimation)
            }
        } else {
            if (bulkSelectionRecordsCountView.visibility == View.VISIBLE) {
                // Without animation the count view, and the footer in the slide style, are hidden
                // at once.
                if (!needAnimation) {
                    val footerMenuIsEmpty = (report.headerMenuAction?.actions?.size == 0)
                    if (footerMenuIsEmpty && ((viewHtmlTag != null) && !viewHtmlTag.isShowRecordsCount)) {
                        footerMenuLayout.visibility = View.GONE
                    }
                    bulkSelectionRecordsCountView.visibility = View.GONE
                } else {
                    val footerMenuIsEmpty = (report.headerMenuAction?.actions?.size == 0)
                    if (footerMenuIsEmpty && ((viewHtmlTag != null) && !viewHtmlTag.isShowRecordsCount)) {
                        footerMenuLayout.visibility = View.GONE
                        // The slide style hides the footer at once and slides the count view down
                        // by its own measured height before marking it GONE; the other style fades
                        // it to 0 first.
                        val animation =
                            ViewCompat.animate(bulkSelectionRecordsCountView)
                        animation.withEndAction {
                            bulkSelectionRecordsCountView.visibility = View.GONE
                        }
                        animation.translationY(bulkSelectionRecordsCountView.getMeasuredHeight().toFloat())
                        animation.setDuration(225)
                        animation.start()
                    } else {
                        val animation =
                            ViewCompat.animate(bulkSelectionRecordsCountView)
                        animation.alpha(0.0f)
                        animation.withEndAction {
                            bulkSelectionRecordsCountView.visibility = View.GONE
                        }
                        animation.setDuration(225)
                        animation.start()
                    }
                }
                showOrHideSelectAllCheckBox(false, needAnimation)
            }
        }
    }

    private fun showOrHideSelectAllCheckBox(show: Boolean, needAnimation: Boolean) {
        // With animation the shared bulk selection animations run on the checkbox; without it
        // visibility simply switches between VISIBLE and GONE.
        if (needAnimation) {
            if (show) {
                ZCViewUtil.runAnimationForRecordListBulkSelection(mActivity, selectAllCheckBox, true)
            } else {
                ZCViewUtil.runCloseAnimationForRecordListBulkSelection(
                    mActivity,
                    selectAllCheckBox,
                    true
                )
            }
        } else {
            selectAllCheckBox.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * @param actionUIHolder Holder which contains the necessary information required for the app
     * to respond correctly after executing a zc action on a report/view.
     *
     * @param isNetworkRefreshNeeded A boolean that indicates whether the report has to be refreshed
     * or not
     */
    private fun handleActionAfterExecutingZCAction(
        actionUIHolder: ListReportZCActionUIHolder,
        isNetworkRefreshNeeded: Boolean,
        actionAsyncProperties: AsyncProperties
    ) {
        // The action handler gets the first chance at the result; if it returns true nothing else
        // happens here.
        if (actionHandler!!.handleReportActionResult(actionUIHolder)) {
            return
        }
        val report = viewModel.requireReportFromLiveData()
        // The count passed on is the number of affected records only when more than one record is
        // involved: 5 records pass 5, a single record passes 0.
        val nonFreeholdRecordsCount =
            if ((actionUIHolder.recordIds.size > 1)) actionUIHolder.recordIds.size else 0
        val actionType = actionUIHolder.action.type
        ZCReportUIUtil.handleActionResponse(
            mActivity, this, report, actionType,
            nonFreeholdRecordsCount, actionUIHolder.actionResult!!,
            object : ZCReportUIUtil.HandleActionHandlingCallback {
                override fun onSuccessBtnClick(
                    actionsExecutedOnly: Boolean,
                    isRecordCountLessOrEuqalTo1000: Boolean
                ) {
                    // A fragment no longer added ignores the click, since the steps below touch
                    // its views.
                    if (!isAdded) {
                        return
                    }
                    // When only actions ran, just the menu is redrawn; otherwise a data change
                    // event is sent and one of three branches updates the list.
                    if (actionsExecutedOnly) {
                        this@TableViewFragment.enableActions()
                        return
                    }
                    onReportDataChangeActionCompleted()
                    if (isRecordCountLessOrEuqalTo1000) {
                        this@TableViewFragment.enableActions()
                    } else if (isNetworkRefreshNeeded) {
                        // This branch marks the properties with action ID 1000 and dismissLoading
                        // and asks the view model to refresh; the only caller in this fragment
                        // passes false, so that branch is not taken from here.
                        actionAsyncProperties.actionID = 1000
                        actionAsyncProperties.dismissLoading = true
                        viewModel.onReportActionsExecuted(actionAsyncProperties)
                    } else {
                        // Otherwise any refreshed records go to the report, bulk mode and the
                        // bottom sheet are closed, and the list is resynced from the report.
                        val refreshedRecords: List<ZCRecord>? =
                            actionUIHolder.refreshedRecords
                        if (refreshedRecords != null) {
                            report.addRecords(refreshedRecords)
                        }
                        this@TableViewFragment.cancelBulkSelection(false)
                        this@TableViewFragment.bottomSheetLayoutHandler?.closeBottomSheet(
                            true
                        )
                        this@TableViewFragment.performActionsAfterRecordsUpdate()
                    }
                }

                override fun beforeExecutingOpenUrl() {
                }

                // Results here never come from an HTML view.
                override fun isFromHtmlView(): Boolean = false
            })
    }


    override fun handleAction(action: ZCAction): Boolean {
        // Search, filter, group-by and sort open the tablet actions dialog with the action type
        // and target code 11, whose result reloads the report in onActivityResult; these types
        // count as handled even when no fragment manager is available.
        if ((action.type === ZCActionType.SEARCH || action.type === ZCActionType.FILTER) || (action.type === ZCActionType.GROUP_BY) || (action.type === ZCActionType.SORT)
        ) {
            val fragmentManager: FragmentManager? =
                getParentFragmentManagerIfAdded(this)
            if (fragmentManager != null) {
                val tabletReportActionsDialogFragment = TabletReportActionsDialogFragment()
                val bundle = Bundle()
                bundle.putSerializable("ZC_ACTION_TYPE", action.type)
                tabletReportActionsDialogFragment.setArguments(bundle)
                tabletReportActionsDialogFragment.setTargetFragment(this, 11)
                tabletReportActionsDialogFragment.show(fragmentManager, null)
            }
            return true
        }
        return false
    }


    override fun handleAction(
        action: ZCAction,
        records: List<ZCRecord>
    ): Boolean {
        // With the bottom sheet enabled, a record summary opens for the first record of the list,
        // which must not be empty; it counts as handled even when the handler is missing, and
        // other actions fall back to default handling.
        if ((action.type == ZCActionType.RECORD_SUMMARY) && this.customProperties.showSummaryInBottomSheet) {
            if (bottomSheetLayoutHandler != null) {
                bottomSheetLayoutHandler!!.openRecordSummary(records[0], actionHandler!!)
            }
            return true
        }
        return false
    }

    override fun interceptBackPressed(): Boolean {
        // Back first leaves bulk mode with animation, then closes an open bottom sheet, and only
        // otherwise falls through to the base class.
        val adapter = this.recyclerView.getAdapter() as TableViewListReportAdapter?
        if (((adapter != null) && adapter.isBulkActionMode)) {
            this.cancelBulkSelection(true)
            return true
        }

        if ((bottomSheetLayoutHandler?.isBottomSheetShowing() == true)) {
            bottomSheetLayoutHandler?.closeBottomSheet(true)
            return true
        } else {
            return super.interceptBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Flags left in ZCViewUtil by print or swipe-menu actions are acted on and reset here, so
        // each takes effect once.
        if (ZCViewUtil.isPrintFromViewFragment) {
            this.cancelBulkSelection(false)
            ZCViewUtil.isPrintFromViewFragment = false
        }
        if (ZCViewUtil.doCloseMenu) {
            val adapter = this.recyclerView.getAdapter() as TableViewListReportAdapter?
            adapter?.smoothCloseSwipeMenu()
            ZCViewUtil.doCloseMenu = false
        }
        // A refresh requested after printing reloads the records once and the flag is cleared
        // first.
        if (refreshAfterPrint) {
            refreshAfterPrint = false
            this.initiateReportRefreshAfterClearingRecordsInUI()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the bottom sheet reacts to configuration changes.
        updateBottomSheetOnConfigChange(newConfig)
    }

    private fun updateBottomSheetOnConfigChange(newConfig: Configuration) {
        // Nothing happens when the bottom sheet was never created or its layout is not in the
        // view.
        if (bottomSheetLayoutHandler == null) {
            return
        }
        val bottomSheetLayout =
            fragmentView.findViewById<View>(R.id.summary_bottom_sheet_container) as BottomSheetLayout?
        if (bottomSheetLayout == null) {
            return
        }
        bottomSheetLayoutHandler!!.setBottomSheetOrientation(newConfig)
        if (bottomSheetLayoutHandler!!.isBottomSheetShowing()) {
            // The resize is posted so it reads the sheet's position after the new layout, and only
            // while the sheet is showing.
            bottomSheetLayout.post(Runnable {
                adjustScrollviewContainerSize(
                    newConfig,
                    bottomSheetLayout
                )
            })
        }
    }

    protected open fun onReportDataChangeActionCompleted() {
        val report: ZCReport? = viewModel.getReportFromLiveData()
        // No event is sent before a report is loaded.
        if (report != null) {
            dispatchReportDataChangeActionEvent(mActivity, report)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate.
        ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java)
            .unRegisterOfflineServiceCallback(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated can return before binding the views, so the tags are only cleared when the
        // list was bound.
        if (::recyclerView.isInitialized) {
            recyclerView.setTag(R.id.fontScaleHelper, null)
            fieldNameHeaderContainer.setTag(R.id.fontScaleHelper, null)
        }
    }

    private fun initiateBackgroundRefresh() {
        val backgroundRefreshResult =
            viewModel.updatedReport
        // The observer uses the fragment as lifecycle owner, not the view lifecycle owner; loading
        // shows the refresh bar, success puts a new holder into reportLiveData through the report
        // observer and notifies report observers, and error replaces the report with a failure.
        observerEvent(
            backgroundRefreshResult,
            this
        ) { reportRefreshResult ->
            val properties = asyncProperties(viewModel) {
            }

            when (reportRefreshResult.status) {
                ResourceStatus.LOADING -> this.cacheRefreshView.visibility = View.VISIBLE
                ResourceStatus.SUCCESS -> {
                    // Without an activity the result is dropped, and the refresh bar is left as it
                    // is.
                    if (activity == null) return@observerEvent
                    val zcReport = reportRefreshResult.data
                    ZCViewUtil.dismissRefreshBar(mActivity, this.cacheRefreshView)
                    if ((zcReport != null) && isAdded) {
                        viewModel.reportLiveData.value = Resource.success(
                            ReportObjectHolder(zcReport, false),
                            properties
                        )
                        ZCViewUtil.notifyReportUpdateObservers(zcReport)
                    }
                    bottomSheetLayoutHandler?.updateRecordSummaryFragment()
                }

                ResourceStatus.ERROR -> {
                    val zcException = reportRefreshResult.zcException!!
                    ZCViewUtil.dismissRefreshBar(mActivity, this.cacheRefreshView)
                    viewModel.reportLiveData.value = Resource.failure(zcException, properties)
                }
            }
        }

        // The fetch starts only after the observer is attached, so its loading state is seen.
        viewModel.executeReportFetchTask()
    }

    override fun onToggleOfflineAndOnlineMode(isOffline: Boolean, isNetworkAvailable: Boolean) {
        super.onToggleOfflineAndOnlineMode(isOffline, isNetworkAvailable)
    }

    private fun pullToRefreshAction() {
        // 1002 tags the result so the report observer stops the spinner and re-enables the list.
        val pullToRefreshProperties = asyncProperties(viewModel) {
            actionID = 1002
        }

        // With a network the sheet closes, the list is frozen and disabled, and a network fetch
        // starts; without one the spinner stops and an indefinite snackbar offers a retry that
        // calls this method again.
        if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
            bottomSheetLayoutHandler?.closeBottomSheet(true)
            recyclerView.suppressLayout(true)
            recyclerView.setEnabled(false)
            swiperefreshview.setRefreshing(true)
            viewModel.fetchReportFromNetwork(zcComponent!!, true, pullToRefreshProperties, true)
        } else {
            swiperefreshview.setRefreshing(false)
            val refreshErrorSnackBar = Snackbar.make(
                view!!, mActivity.resources.getString(R.string.commonerror_nonetwork), Snackbar.LENGTH_INDEFINITE
            )
            refreshErrorSnackBar.setAction(mActivity.resources.getString(R.string.Retry)) {
                pullToRefreshAction()
            }
            refreshErrorSnackBar.show()
        }
    }

    private val headerLayoutMinimumWidth: Int
        /**
         * The minimum width of the column header row: the fragment view's width
         * (or the screen width before it is laid out) plus the checkbox column width.
         */
        get() {
            val viewWidth =
                if ((this.fragmentView.width > 0)) this.fragmentView.width else mActivity.resources.displayMetrics.widthPixels
            // With a laid-out width of 1080 px and a 48 px checkbox column the minimum is 1128 px.
            return (viewWidth
                    + mActivity.resources.getDimension(R.dimen.tableview_checkbox_width))
                .toInt()
        }


    /**
     * Gives the container's menu access to the bulk action and to action execution.
     */
    private inner class ListReportFragmentHelperImpl : ListReportFragmentHelper {
        override fun getBulkActionIfBulkAction(): ZCAction? {
                // Returns the current bulk action only in bulk mode, else null.
                val adapter = recyclerView.getAdapter() as TableViewListReportAdapter?
                var action: ZCAction? = null
                if (adapter != null && adapter.isBulkActionMode) {
                    action = adapter.currentBulkAction
                }
                return action
            }

        override fun onClickForBulkActionExecutionAfterSelection(zcAction: ZCAction) {
            val adapter = recyclerView.getAdapter() as TableViewListReportAdapter
            // Bulk execution may only be requested in bulk mode; any other call throws
            // IllegalStateException. Without an action handler nothing runs.
            if (!adapter.isBulkActionMode) {
                throw IllegalStateException()
            }
            if (actionHandler != null) {
                actionHandler!!.executeAction(zcAction, adapter.getSelectedRecords())
            }
        }


        override fun onClickForActionExecution(zcAction: ZCAction) {
            // Does nothing before a report has created the action handler.
            if (actionHandler != null) {
                actionHandler!!.executeAction(zcAction)
            }
        }
    }


    override fun onFontScaleChanged(view: View, oldFontScale: Float, newFontScale: Float) {
        // A font change on the header rebuilds it, which also replaces the adapter; one on the
        // list reruns the whole report update, but only after an adapter exists.
        if (view.id == R.id.table_header_scrollview) {
            this.buildHeaderForTableReport()
        } else if (view.id == R.id.table_recycler_view) {
            val adapter = recyclerView.getAdapter() as TableViewListReportAdapter?
            if (adapter != null) {
                performReportUpdate()
            }
        }
    }

    private fun initializeBottomSheetLayoutAndHandler(
        view: View
    ) {
        // A ViewStub inflates only once, so this must run once per view; onViewCreated calls it
        // only when the summary uses a bottom sheet.
        val summaryBottomVieWStub = view.findViewById<View>(R.id.bottom_summary_viewstub) as ViewStub
        val bottomSheetLayout = summaryBottomVieWStub.inflate() as BottomSheetLayout
        val bottomSheetInterface: BottomSheetLayout.BottomSheetInterface = object : BottomSheetLayout.BottomSheetInterface {
            // While dragging, the list container is expanded to full size along the sheet's axis:
            // height in portrait, width in landscape.
            override fun onDragStart() {
                val isPortrait = mActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                if (isPortrait) {
                    scrollViewContainer.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    scrollViewContainer.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                }
                scrollViewContainer.requestLayout()
            }

            // After a drag the container shrinks to the sheet's new edge.
            override fun onDragEnd() {
                adjustScrollviewContainerSize(mActivity.resources.configuration, bottomSheetLayout)
            }

            override fun onDrag() {
            }
        }

        val bottomSheetActionCallback: TableViewListReportBottomSheetLayoutHandler.BottomSheetHandlerListener =
            object : TableViewListReportBottomSheetLayoutHandler.BottomSheetHandlerListener {
                // Rebinds the row of the record whose summary state changed.
                override fun updateRecordShowingInSummaryStatus(
                    zcRecord: ZCRecord,
                    isShowed: Boolean
                ) {
                    val tabletReportAdapter =
                        (recyclerView.getAdapter() as TableViewListReportAdapter)
                    tabletReportAdapter.notifyItemChanged(
                        tabletReportAdapter
                            .getAdapterPositionOfZCRecord(zcRecord)
                    )
                }

                // Before the show animation the container expands along the sheet's axis; it is
                // resized to the sheet edge only after the animation ends.
                override fun onAnimationStart(toShow: Boolean) {
                    val isLandscape = mActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    if (toShow) {
                        if (!isLandscape) {
                            scrollViewContainer.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                        } else {
                            scrollViewContainer.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        scrollViewContainer.requestLayout()
                    }
                }

                override fun onAnimationEnd(toShow: Boolean) {
                    if (toShow) {
                        adjustScrollviewContainerSize(
                            mActivity.resources.configuration, bottomSheetLayout
                        )
                    }
                }
            }

        // The handler keeps the view model and views so it can refresh or close the summary on
        // later record updates.
        bottomSheetLayoutHandler =
            TableViewListReportBottomSheetLayoutHandler(
                mActivity, viewModel, view,
                bottomSheetLayout, bottomSheetActionCallback
            )
        bottomSheetLayoutHandler?.initBottomSheet(
            bottomSheetInterface
        )
    }

    private fun adjustScrollviewContainerSize(
        configuration: Configuration,
        bottomSheetLayout: BottomSheetLayout
    ) {
        // Portrait sizes the container down to the sheet's top; landscape sizes it across to the
        // sheet's left edge, which in right-to-left layouts is the fragment width minus the sheet
        // width, for example 2000 - 600 = 1400.
        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (isPortrait) {
            adjustScrollviewContainerSize(bottomSheetLayout.getTop(), false)
        } else {
            var left = 0
            if (ZCBaseUtil.isRTL(mActivity)) {
                left = fragmentView.width - bottomSheetLayout.getBottomSheetWidth()
            } else {
                left = bottomSheetLayout.getLeft()
            }
            adjustScrollviewContainerSize(left, true)
        }
    }

    /**
     * For a bottom sheet the height never drops below the header row's height: a sheet top of 300
     * with a 120 px header gives 300, a top of 80 gives 120. A side sheet sets the width and keeps
     * full height.
     */
    private fun adjustScrollviewContainerSize(primaryDimension: Int, isSideSheet: Boolean) {
        val layoutParams = scrollViewContainer.layoutParams
        if (!isSideSheet) {
            if ((primaryDimension
                        > fieldNameHeaderContainer.measuredHeight)
            ) {
                layoutParams.height = primaryDimension
            } else {
                layoutParams.height =
                    fieldNameHeaderContainer.measuredHeight
            }
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.width = primaryDimension
        }
        scrollViewContainer.layoutParams = layoutParams
    }

    /**
     * In dark mode the checked color comes from the theme's primary text color when a theme is
     * present; otherwise both colors use the header text color.
     */
    private fun updateSelectAllCheckBoxColor(checkBox: CheckBox) {
        val themeContext: Context = checkBox.getContext()
        var checkBoxButtonColor = customProperties.tableHeaderTextColor
        val checkBoxTextColor = customProperties.tableHeaderTextColor
        if (ZCBaseUtilKt.isDarkModeApplied(themeContext)) {
            val zcTheme = themeContext.getZCAndroidTheme()
            if (zcTheme != null) {
                checkBoxButtonColor = zcTheme.colorPrimaryForText
            }
        }
        // A ColorStateList uses the first matching state, so the disabled color takes precedence
        // over checked and unchecked.
        val states =
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked)
            )
        val colors = intArrayOf(
            ContextCompat.getColor(checkBox.getContext(), com.zoho.creator.ui.base.R.color.decision_box_thumb_color),
            checkBoxButtonColor, checkBoxTextColor
        )
        val checkBoxColorStateList = ColorStateList(states, colors)
        checkBox.setButtonTintList(checkBoxColorStateList)
    }

}

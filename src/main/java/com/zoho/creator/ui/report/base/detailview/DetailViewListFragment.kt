/*
 * Shows a report's records one per page in a ViewPager2, with an activity-scoped
 * RecordSummaryViewModel holding the report, the records, the current position and the flags read
 * from the intent. onCreate copies intent extras into the view model. onViewCreated registers
 * observers and then tries the start paths in order: link, intent, arguments, subform, and finally
 * posting the global current view straight into reportLiveData. The observers rebuild the pager
 * through setViewPager whenever a load settles. Action results return through ReportActionHandler
 * and ZCReportUIUtil and usually end in a reload. Several steps copy the view model's app,
 * component and report back into ZOHOCreator's current-object fields so later screens see the
 * report shown here.
 */
package com.zoho.creator.ui.report.base.detailview

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.widget.ViewPager2

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.report.base.ListViewModelHelperImplForListReport
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.actions.SummaryZCActionUIHolder
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo
import com.zoho.creator.ui.report.base.viewmodels.RecordSummaryViewModel
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

/**
 * Acting as ReportActionClientUIHelper lets actions started from a page come back through the
 * execute*Async methods, which only attach loader properties and hand the work to the view model.
 */
class DetailViewListFragment : ReportBaseFragment<DetailViewCustomProperties>(),
    ReportActionClientUIHelper {

    /**
     * Obtained from mActivity rather than the fragment, so the state is shared with the hosting
     * activity and lasts across view recreation; onViewCreated relies on this to keep the current
     * position.
     */
    private lateinit var viewModel: RecordSummaryViewModel
    private lateinit var viewPager: ViewPager2
    private lateinit var noRecordsTextView: ZCCustomTextView

    /**
     * Chosen once in onCreate; stays null when the container type matches neither known type, and
     * then no options menu is built and default custom properties are used.
     */
    private var fragmentContainerHelper: DetailViewFragmentContainerHelper? = null
    /**
     * Created together with layoutBuilderHelper the first time setViewPager has a report, then
     * reused by every later adapter; handleActionAfterExecutingZCAction dereferences it with !!,
     * so it needs the pager to have been built first.
     */
    private var actionHandler: ReportActionHandler? = null
    private var layoutBuilderHelper: LayoutBuilderHelper? = null
    /**
     * Set in onViewCreated; getFragmentView throws the lateinit exception if called before that,
     * or when onViewCreated returned early because static objects were cleared.
     */
    private lateinit var fragmentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to mActivity means every fragment of the same activity gets this same instance.
        viewModel = ViewModelProviders.of(mActivity).get(
            RecordSummaryViewModel::class.java)

        ZCBaseUtil.isAppStarted()
        ZCBaseUtil.setAppStarted(true)
        // When the app's static objects were cleared nothing else is set up; onViewCreated checks
        // the same flag and stops as well.
        if(ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }
        // When the intent does not name a helper, or carries no extras, the list-report helper
        // class name is used as the default.
        val listViewModelHelperInfo:String? = mActivity.intent.extras?.getString(
            "LIST_VIEW_MODEL_HELPER",
            ListViewModelHelperImplForListReport::class.qualifiedName)
            ?: ListViewModelHelperImplForListReport::class.qualifiedName
        // The elvis fallback above means a class name always reaches the helper setter, even with
        // no extras at all.
        viewModel.setListViewModelHelper(listViewModelHelperInfo!!)
        viewModel.zcApp = ZOHOCreator.currentApplication
        // Keeps an existing helper if the field already holds one, so the container choice is made
        // only once.
        fragmentContainerHelper = fragmentContainerHelper ?: provideFragmentContainerImpl()
        setHasOptionsMenu(true)
        val intent = mActivity.intent
        // In the subform summary flow both link names must be present, because the !! calls throw
        // on a missing extra.
        if(intent.getBooleanExtra("IS_SUBFORM_RECORD_SUMMAR", false)) {
            val appLinkName:String = intent.getStringExtra("LINKED_VIEW_APP_LINKNAME")!!
            val viewLinkName:String = intent.getStringExtra("LINKED_VIEW_LINK_NAME")!!
            val viewId = intent.getLongExtra("LINK_SUB_VIEW_COMPONENT_ID", -1L)
            // A missing SUBFORM_REC_ID becomes the string "-1", just as a missing component id
            // becomes -1L.
            val subformRecId = if (intent.getStringExtra("SUBFORM_REC_ID") == null) {
                "-1"
            } else {
                intent.getStringExtra("SUBFORM_REC_ID")!!
            }
            val isInlineSubFrom = intent.getBooleanExtra("IS_INLINE_SUBFORM", false)
            viewModel.subFormReportProperties = (SubFormReportProperties(appLinkName, viewLinkName,
                viewId, subformRecId, isInlineSubFrom))
        }
        // This flag is copied onto the action handler when setViewPager first builds it.
        viewModel.isOfflineFlow = mActivity.intent.getBooleanExtra("OFFLINE_ENTRIES", false)
        initializeOpenUrlInterceptor(viewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_records_detail_new, container, false)
        // Views are looked up in onViewCreated, not here.
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same cleared-state guard as in onCreate; fragmentView and the pager stay unassigned in
        // that case.
        if(ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }
        fragmentView = view

        viewPager = view.findViewById(R.id.viewpager)
        noRecordsTextView = view.findViewById(R.id.textview_to_display_no_components_available)
        // Comes from the container helper when it supplies properties, otherwise defaults.
        customProperties = getCustomProperties(reportProperties)

        noRecordsTextView.setIsFixedFontSize(false)
        customProperties = getCustomProperties(reportProperties)
        initObservers(view)

        // POSITION from the intent is read only on first creation; after recreation the
        // activity-scoped view model already holds the last selected page.
        if (savedInstanceState == null) {
            viewModel.currentRecordViewPosition = mActivity.intent.getIntExtra("POSITION", 0)
        }

        viewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            // The menu is rebuilt on every page change because onCreateOptionsMenu works on the
            // record at the current item.
            override fun onPageSelected(position: Int) {
                viewModel.currentRecordViewPosition = position
                mActivity.invalidateOptionsMenu()
                // No report has been loaded yet, so there are no records to page through or
                // extend.
                if(viewModel.reportFromLiveData == null) {
                    return
                }
                val recordsUpdatedLiveData = viewModel.recordsUpdated.value
                val recordsUpdatedAsyncProperties =
                    recordsUpdatedLiveData?.peekContent() as? Resource<*>

                // Action id 1 marks a load-more request, so a second one is not started while it runs
                if(!viewModel.isAllRecordsLoaded && position == viewModel.getRecords().size &&
                    !(recordsUpdatedAsyncProperties?.asyncProperties?.actionID == 1 &&
                        recordsUpdatedAsyncProperties?.status == ResourceStatus.LOADING)) {
                    val apiProperties = viewModel.asyncProperties {
                        actionID = 1
                    }
                    // The result comes back through the recordsUpdated observer, which appends
                    // records only for action id 1.
                    viewModel.loadMoreRecords(ZCBaseUtil.isNetworkAvailable(mActivity), apiProperties)
                }
            }
        })

        // A component already stored in the view model, e.g. from before recreation, wins over the
        // global current component.
        val passedComponent = viewModel.zcComponent ?: ZOHOCreator.currentComponent
        viewModel.zcComponent = passedComponent

        viewModel.setCommentId(mActivity.intent?.getStringExtra("COMMENT_ID"))

        // Start paths are tried in order and the first one that returns true stops the rest;
        // reaching the subform check requires ZOHOCreator.currentView, as the !! throws when it is
        // null.
        if (initializeDetailViewFromIntent()) return
        if(initializeDetailViewFromArguments()) return
        if(initializeDetailViewForSubform(ZOHOCreator.currentView!!)) return

        // Fallback path: nothing is fetched; the current global view is posted as a success, and
        // the reportLiveData observer builds the pager from it.
        val landingAsyncProperties = viewModel.asyncProperties {
            progressbarId = R.id.relativelayout_progressbar
            networkErrorId = R.id.networkerrorlayout
        }
        viewModel.reportLiveData.value = Resource.success(
            ReportBaseViewModel.ReportObjectHolder(ZOHOCreator.currentView!!, false, false), landingAsyncProperties
        )
    }

    /**
     * Picks the activity container when the view container is the default activity type or the
     * IS_ACTIVITY_CONTAINER argument is true, the embed container for the default embed type, and
     * null for anything else.
     */
    private fun provideFragmentContainerImpl(): DetailViewFragmentContainerHelper? {
        return if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER ||
            arguments?.getBoolean("IS_ACTIVITY_CONTAINER", false) == true) {
            DetailViewFragmentToActivityContainerImpl(mActivity)
        } else if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            DetailViewFragmentEmbedContainerImpl(mActivity)
        } else {
            null
        }
    }

    /**
     * All four observers use viewLifecycleOwner, so they detach with the view, and each first
     * passes the resource to doDefaultScreenHandlingForResource for progress and error layouts.
     */
    private fun initObservers(view: View) {
        viewModel.reportLiveData.observe(viewLifecycleOwner) { reportLiveDataResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, reportLiveDataResource, null)
            // In the subform flow RESULT_OK is set once a load settles, except for resources
            // tagged with action id 3, the id used by the initial subform fetch in
            // initializeDetailViewForSubform.
            if(viewModel.subformDataModel != null &&
                reportLiveDataResource.status != ResourceStatus.LOADING &&
                reportLiveDataResource.asyncProperties.actionID != 3){
                mActivity.setResult(RESULT_OK)
            }
            if (reportLiveDataResource.status == ResourceStatus.SUCCESS) {
                setViewPager()
                // Any open-URL entries on the component are opened in a new window once the report
                // has loaded.
                if(viewModel.zcComponent != null &&
                    viewModel.zcComponent!!.openUrlList.isNotEmpty()) {
                    ZCBaseUtil.openUrl(
                        "",
                        mActivity, this, null, ZCOpenUrl.WindowType.NEW_WINDOW, "", 25,
                        viewModel.zcComponent!!.openUrlList
                    )
                }
            } else if(reportLiveDataResource.status == ResourceStatus.ERROR) {
                // On error the pager is cleared with doShowNoRecords true, which keeps the
                // no-records text hidden.
                setViewPager(false, true)
            }
        }

        viewModel.actionResultLiveData.observerEvent(viewLifecycleOwner) { summaryZCActionUIHolderResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, summaryZCActionUIHolderResource)
            // Only successful action results that carry data go on to the handler; failures get
            // the default screen handling alone.
            if (summaryZCActionUIHolderResource.status == ResourceStatus.SUCCESS &&
                summaryZCActionUIHolderResource.data != null) {
                handleActionAfterExecutingZCAction(
                    summaryZCActionUIHolderResource.data!!, false, summaryZCActionUIHolderResource.asyncProperties
                )
            }
        }

        viewModel.recordsUpdated.observerEvent(viewLifecycleOwner) { recordAsyncListResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, recordAsyncListResource)
            if (recordAsyncListResource.status == ResourceStatus.SUCCESS &&
                recordAsyncListResource.data != null &&
                recordAsyncListResource.asyncProperties.actionID == 1) {
                // Only load-more results (action id 1) are appended; other successes just rebuild
                // the pager from what the view model already holds.
                viewModel.addRecords(recordAsyncListResource.data!!)
            }
            // Any settled state rebuilds the pager, and every settled load except a load-more
            // marks the activity result OK so the caller knows records may have changed.
            if(recordAsyncListResource.status != ResourceStatus.LOADING) {
                setViewPager(
                    isReportRecordsEmpty = false,
                    doShowNoRecords = recordAsyncListResource.status == ResourceStatus.ERROR
                )
                if(recordAsyncListResource.asyncProperties.actionID != 1) {
                    mActivity.setResult(RESULT_OK)
                }
            }
        }

        viewModel.uiActionResultViewModel.observerEvent(viewLifecycleOwner) { actionResultResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, actionResultResource)
            if (actionResultResource.status == ResourceStatus.SUCCESS && actionResultResource.data != null) {
                // Results from UI actions are always handled as blueprint transitions.
                handleActionAfterExecutingReportUIAction(
                    ZCActionType.BLUEPRINT_TRANSITION, actionResultResource.data!!,
                    actionResultResource.asyncProperties
                )
            }
        }
    }

    override fun executeReportActionAsync(action: ZCAction) {
        // The cast throws if no ZCReport is loaded yet; the report supplies the loader message for
        // the action's type.
        val baseReport = viewModel.reportFromLiveData as ZCReport
        val asyncProperties = viewModel.asyncProperties {
            loaderType = 999
            loaderText = ZCReportUIUtil.getLoaderMessageForAction(
                mActivity, baseReport, action.type
            )
        }
        viewModel.executeAction(action, asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }

    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        // Same as the single-action overload, but the records the action applies to are passed on
        // to the view model.
        val baseReport = viewModel.reportFromLiveData as ZCReport
        val asyncProperties = viewModel.asyncProperties {
            loaderType = 999
            loaderText = ZCReportUIUtil
                .getLoaderMessageForAction(mActivity, baseReport, action.type)
        }
        viewModel.executeAction(action, records, asyncProperties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }

    override fun showOptionForBulkSelection(action: ZCAction) {
        // Bulk selection is not offered on this screen, so this path always throws.
        throw UnsupportedOperationException("Bulk action is not supported")
    }

    override fun executeReportUIActionAsync(
        action: ReportUIAction,
        actionInfo: UIActionInfo
    ) {
        val asyncProperties = viewModel.asyncProperties {
            loaderType = 999
            // UI actions get a generic loading label instead of an action-specific message.
            loaderText = mActivity.resources.getString(R.string.ui_label_loading) + "..."
        }
        viewModel.executeUIAction(action, actionInfo, asyncProperties)
    }

    /**
     * Starts the subform path: reads the base and linked identifiers from the extras, builds a
     * SubformDataModel and fetches its summary tagged with action id 3. Returns false, letting the
     * caller continue, when there are no extras, the flag is off, or currentView is null.
     */
    private fun initializeDetailViewForSubform(currentView: ZCReport?): Boolean {
        val extras: Bundle? = mActivity.intent.extras
        extras ?: return false

        if (extras.getBoolean("IS_SUBFORM_RECORD_SUMMAR", false) && currentView !=  null) {
            val appName = extras.getString("LINKED_VIEW_APP_LINKNAME", "")
            val linkedViewLinkName = extras.getString("LINKED_VIEW_LINK_NAME", "")
            val subFormComponentId = extras.getLong("LINK_SUB_VIEW_COMPONENT_ID", -1)
            val subFormRecId = extras.getString("SUBFORM_REC_ID", "")
            val linkedSubForm = extras.getBoolean("IS_LINKED_SUBFORM", false)
            val linkedInlineSubForm = extras.getBoolean("IS_INLINE_SUBFORM", false)
            // The subform field comes from a shared user-object store under SUB_FIELD, not from
            // the intent; the cast throws if a non-ZCField object is stored there.
            val subFormField: ZCField = ZCBaseUtil.getUserObject("SUB_FIELD") as ZCField
            val baseAppName = extras.getString("BASE_VIEW_APP_LINK_NAME", "")
            val linkedViewBaseLinkName = extras.getString("LINKED_BASE_VIEW_LINK_NAME", "")
            val linkedBaseRecId = extras.getString("BASEFORM_REC_ID", "-1")
            val asyncProperties = viewModel.asyncProperties {
                actionID = 3
                progressbarId = R.id.relativelayout_progressbar
                networkErrorId = R.id.networkerrorlayout
            }

            // Network availability is captured once, when the model is built.
            val subformDataModel = RecordSummaryViewModel.SubformDataModel(
                appName!!, linkedViewLinkName!!, subFormComponentId, subFormRecId!!, linkedSubForm,
                ZCBaseUtil.isNetworkAvailable(mActivity), linkedViewBaseLinkName!!, currentView,
                linkedInlineSubForm, linkedBaseRecId!!, baseAppName!!, subFormField
            )
            // A non-null subformDataModel also hides the options menu and makes successful actions
            // refetch the subform summary.
            viewModel.subformDataModel = subformDataModel
            viewModel.fetchSubFormRecordSummary(subformDataModel, asyncProperties)
            return true
        }
        return false
    }

    /**
     * Returns true when a fetch was started from the intent: a FROM_LINK_URL launch first, then a
     * ZC_COMPONENT parcelable plus RECORD_ID, otherwise owner, app and view link names plus
     * RECORD_ID; any missing or empty value returns false.
     */
    private fun initializeDetailViewFromIntent(): Boolean {
        if(initializeFromLink()) {
            return true
        }
        val intent = mActivity.intent
        val zcComponent: ZCComponent? = intent.getParcelableExtra("ZC_COMPONENT")
        val linkedRecordId = intent.getStringExtra("RECORD_ID")
        if ( zcComponent == null) {
            val appOwner: String? = intent.getStringExtra("APP_OWNER")
            val appLinkName: String? = intent.getStringExtra("APP_LINK_NAME")
            val viewLinkName: String? = intent.getStringExtra("VIEW_LINK_NAME")
            if (appOwner.isNullOrEmpty() || appLinkName.isNullOrEmpty() || viewLinkName.isNullOrEmpty() || linkedRecordId.isNullOrEmpty()) {
                return false
            }
            buildDetailViewForRecord(appOwner, appLinkName, viewLinkName, linkedRecordId)
            return true
        } else if (linkedRecordId.isNullOrEmpty()) {
            return false
        }
        buildDetailViewForRecord(zcComponent, linkedRecordId)
        return true
    }

    private fun initializeFromLink(): Boolean {
        // For link launches the record id travels in the current component's queryString rather
        // than in the extras.
        if(mActivity.intent.getBooleanExtra("FROM_LINK_URL", false)) {
            val linkedView = ZOHOCreator.currentComponent!!
            val recId = linkedView.queryString
            if(recId != null) {
                // Cleared before use so the same query string is not picked up again by a later
                // start.
                linkedView.queryString = null
                buildDetailViewForRecord(linkedView, recId)
                return true
            }
        }

        return false
    }

    /**
     * Uses the COMPONENT argument, falling back to componentToLoad and then the global current
     * component; a RECORD_ID argument is also required, otherwise false is returned.
     */
    private fun initializeDetailViewFromArguments(): Boolean {
        arguments?.let {
            var zcComponent: ZCComponent? = it.getParcelable("COMPONENT")
            if(zcComponent == null) {
                zcComponent = componentToLoad
                if(zcComponent == null) {
                    zcComponent = ZOHOCreator.currentComponent
                }
            }
            val recordId = it.getString("RECORD_ID")
            if(zcComponent == null || recordId == null) {
                return false
            }
            viewModel.zcComponent = zcComponent
            // Only the component's names are passed on, so the fetch uses a fresh REPORT component
            // built from them.
            buildDetailViewForRecord(
                zcComponent.appOwner, zcComponent.appLinkName,
                zcComponent.componentLinkName, recordId
            )
           return true
        }
        return false
    }

    private fun buildDetailViewForRecord(appOwner: String, appLinkName: String,
                                         componentLinkName: String, recordId: String) {
        // The link name serves as both the display name and the link name, and -1 stands in as the
        // id.
        val viewComponent = ZCComponent(appOwner, appLinkName, ZCComponentType.REPORT,
            componentLinkName, componentLinkName, -1)
        buildDetailViewForRecord(viewComponent, recordId)
    }

    /**
     * Both id-based start paths end here: the loading UI is adapted to the component, then the
     * report is fetched for that single record.
     */
    private fun buildDetailViewForRecord(viewComponent: ZCComponent, recordId: String) {
        // Custom loading for next view.
        val recordAsyncProperties = viewModel.asyncProperties {
            progressbarId = R.id.relativelayout_progressbar
            networkErrorId = R.id.networkerrorlayout
        }

        ZCComponentUtil.customizeLoadingUIForComponent(fragmentView,viewComponent, recordAsyncProperties)
        viewModel.fetchReportUsingRecordId(
            viewComponent, ZCBaseUtil.isNetworkAvailable(mActivity), recordAsyncProperties,
            recordId
        )
    }

    /**
     * Rebuilds the pager from the view model's current report and records. A new adapter is set on
     * every call, while the action handler and layout helper are created only the first time. The
     * saved position is clamped and restored, and the no-records state is shown when there is no
     * report or no record.
     */
    private fun setViewPager(isReportRecordsEmpty: Boolean = false, doShowNoRecords: Boolean = false) {
        // A report that is not a ZCReport is treated the same as no report: the adapter is removed
        // and the list is empty.
        val sourceReport = viewModel.reportFromLiveData as? ZCReport
        val pagerDataSet = if (sourceReport != null) {
            val records = viewModel.getRecords()
            if (viewPager.adapter == null) {
                val actionClientInterceptor = ReportActionClientInterceptorForSummary(
                    mActivity, sourceReport, this
                )
                actionHandler = ReportActionHandler(
                    mActivity, this, viewModel.zcComponent, sourceReport, this,
                    actionClientInterceptor
                )
                // Offline entries need different action handling, so the flag read in onCreate is
                // passed on.
                actionHandler?.isOfflineEntriesFlow = viewModel.isOfflineFlow

                layoutBuilderHelper = LayoutBuilderHelper(mActivity, this)
                viewPager.adapter = SummaryPagerAdapter(
                    mActivity, viewModel, actionHandler!!, layoutBuilderHelper!!,
                    sourceReport, records
                )
            } else {
                viewPager.adapter = SummaryPagerAdapter(
                    mActivity, viewModel, actionHandler!!, layoutBuilderHelper!!,
                    sourceReport, records
                )
            }
            records
        } else {
            viewPager.adapter = null
            mutableListOf<ZCRecord>()
        }

        // A saved position past the end falls back to the first page: position 5 with 3 records
        // becomes 0.
        if (viewModel.currentRecordViewPosition >= pagerDataSet.size) {
            viewModel.currentRecordViewPosition = 0
        }
        // Set without smooth scrolling so restoring the page does not animate through the records
        // in between.
        viewPager.setCurrentItem(viewModel.currentRecordViewPosition, false)
        mActivity.invalidateOptionsMenu()

        // With no records the pager is hidden; the text stays hidden when doShowNoRecords is true,
        // as on the error path.
        if (sourceReport == null || pagerDataSet.isEmpty()) {
            if(!doShowNoRecords) {
                noRecordsTextView.visibility = View.VISIBLE
            }
            viewPager.visibility = View.GONE
            // Only the post-action callers pass true, letting the container react when an action
            // left no records.
            if (isReportRecordsEmpty) {
                val info = Bundle().apply {
                    putBoolean("IS_RECORDS_EMPTY", true)
                }
                fragmentContainer?.notifyInfo(this, info)
            }
        } else {
            noRecordsTextView.visibility = View.GONE
            viewPager.visibility = View.VISIBLE
        }
    }

    /**
     * After a UI action's success button the pager is rebuilt from the current records, and the
     * container is told if none remain.
     */
    private fun handleActionAfterExecutingReportUIAction(
        actionType: ZCActionType,
        actionResult: ZCActionResult,
        asyncProperties: AsyncProperties
    ) {
        val report = viewModel.reportFromLiveData as ZCReport
        ZCReportUIUtil.handleActionResponse(mActivity, this, report, actionType, actionResult,
            object : ZCReportUIUtil.HandleActionHandlingCallback {
                override fun onSuccessBtnClick(isOpenUrlExecuted: Boolean, isRefreshHandled: Boolean) {
                    setViewPager(isReportRecordsEmpty = true)
                }

                override fun beforeExecutingOpenUrl() {}

                override fun isFromHtmlView(): Boolean {
                    return false
                }
            })
    }

    /**
     * The action handler gets the first chance to consume the result. Otherwise, after the success
     * button, the steps below run in order and the first that applies wins: open URL done, refresh
     * already handled, subform refetch, network reload tagged 2, then merging refreshed records
     * locally.
     */
    private fun handleActionAfterExecutingZCAction(
        actionUIHolder: SummaryZCActionUIHolder,
        isNetworkRefreshNeeded: Boolean,
        asyncProperties: AsyncProperties
    ) {
        // A true result means the handler fully handled the outcome, so no response dialog or
        // refresh follows.
        if (actionHandler!!.handleReportActionResult(actionUIHolder)) {
            return
        }
        val report = viewModel.reportFromLiveData as ZCReport
        ZCReportUIUtil.handleActionResponse(mActivity, this, report, actionUIHolder.action.type,
            actionUIHolder.actionResult!!,
            object : ZCReportUIUtil.HandleActionHandlingCallback {
                override fun onSuccessBtnClick(isOpenUrlExecuted: Boolean, isRefreshHandled: Boolean) {
                    if (isOpenUrlExecuted) {
                        return
                    }
                    if (isRefreshHandled) {
                        return
                    }
                    if (viewModel.subformDataModel != null) {
                        val fetchSummaryAsyncProperties = viewModel.asyncProperties {
                            loaderType = 999
                        }
                        viewModel.fetchSubFormRecordSummary(viewModel.subformDataModel!!, fetchSummaryAsyncProperties)
                        return
                    }
                    if (isNetworkRefreshNeeded) {
                        reloadRecords(2)
                        return
                    }
                    // Records refreshed by the action are merged into the loaded report before the
                    // pager is rebuilt from it.
                    actionUIHolder.refreshedRecords?.let {
                        report.addRecords(it)
                    }
                    setViewPager(isReportRecordsEmpty = true)
                }

                override fun beforeExecutingOpenUrl() {}

                override fun isFromHtmlView(): Boolean {
                    return false
                }
            })
    }

    /**
     * No menu is built without an app, component and report, or in the subform flow; otherwise the
     * container helper builds it for the record on the current page.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val sourceReport = viewModel.reportFromLiveData as ZCReport?
        if (viewModel.zcApp == null ||
            viewModel.zcComponent == null ||
            sourceReport == null || viewModel.subformDataModel != null) {
            return
        }

        // getOrNull gives null when the current page has no record; with 20 records, item 20
        // yields null.
        val currentRecord = viewModel.getRecords().getOrNull(viewPager.currentItem)
        fragmentContainerHelper?.onCreateOptionsMenu(
            menu, inflater, viewModel.zcApp!!, viewModel.zcComponent!!, sourceReport, currentRecord,
            view!!, object : DetailViewFragmentContainerHelper.DetailViewFragmentHelper {
                override fun onClickForActionExecution(action: ZCAction, record: ZCRecord) {
                    // Menu-triggered actions go through the same handler used by the pages, so
                    // their results arrive through actionResultLiveData.
                    actionHandler?.executeAction(action, record)
                }
            }
        )
    }

    /**
     * The container helper and the script-action handling each get a chance to consume the result
     * before the request code is examined.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        val baseActivity = mActivity
        if (ZCReportUIUtil.handleScriptActionsInReport(baseActivity, this, requestCode, resultCode, data, viewModel)) {
            return
        }

        when (requestCode) {
            // Request code 1 only rebuilds the pager from data already held, with no reload.
            1 -> setViewPager(false, false)
            16, 29, 54, 55 -> {
                // For 54 and 55 the global current objects are set back to this screen's values
                // before any reload.
                if((requestCode == 54 || requestCode == 55)) {
                    ZOHOCreator.currentApplication = viewModel.zcApp
                    ZOHOCreator.currentComponent = viewModel.zcComponent
                    ZOHOCreator.currentView = viewModel.reportFromLiveData as ZCReport?
                }
                if(resultCode == RESULT_OK) {
                    // Passing RESULT_OK on to the caller lets it refresh as well.
                    baseActivity.setResult(RESULT_OK)
                    reloadRecords()
                }
            }
            21, 25 -> {
                // These codes always restore the globals and reload, unless the returned data
                // marks the open URL as cancelled.
                ZOHOCreator.currentApplication = viewModel.zcApp
                ZOHOCreator.currentComponent = viewModel.zcComponent
                ZOHOCreator.currentView = viewModel.requireReportFromLiveData() as? ZCReport
                if (data == null || !data.getBooleanExtra("isCancelledOpenUrl", false)) {
                    reloadRecords()
                }

            }
        }
    }

    /**
     * The action id tags the reload so observers can tell its result apart; the default -1 matches
     * none of the ids checked here, while 2 marks the network refresh after an action.
     */
    fun reloadRecords(actionId: Int = -1) {
        val asyncProperties = viewModel.asyncProperties {
            actionID = actionId
        }
        viewModel.onReportActionsExecuted(asyncProperties)
    }

    override fun onResume() {
        super.onResume()
        // refreshAfterPrint is a one-shot flag: it is cleared before reloading so that a single
        // print causes a single reload.
        if (refreshAfterPrint == true) {
            refreshAfterPrint = false
            reloadRecords()
        }

        // On return to this screen, the globals again point at its app and component, and at the
        // base report of the one shown.
        val report = viewModel.reportFromLiveData as? ZCReport
        if(report != null) {
            ZOHOCreator.currentApplication = viewModel.zcApp
            ZOHOCreator.currentComponent = viewModel.zcComponent
            ZOHOCreator.currentView = ZOHOCreator.getBaseReportFromCurrentReport(report).report
        }
    }

    /**
     * The properties argument plays no part; the result is the container helper's properties, or
     * defaults when there is no helper or it returns none.
     */
    fun getCustomProperties(properties: ReportProperties?): DetailViewCustomProperties {
        val customProperties = fragmentContainerHelper?.getDetailViewCustomProperties()
        return customProperties ?: DetailViewCustomProperties()
    }

    override fun getFragmentView(): View {
        return this.fragmentView
    }

    /**
     * Reloading the component here means reloading its records with the default action id.
     */
    override fun reloadComponent() {
        reloadRecords()
    }

    /**
     * Any script refresh reloads the records whatever targets are passed, and always reports it as
     * handled.
     */
    override fun handleScriptRefresh(targets: List<ZCOpenUrl>?): Boolean {
        reloadRecords()
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

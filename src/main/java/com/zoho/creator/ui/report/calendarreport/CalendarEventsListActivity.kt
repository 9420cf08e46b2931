/*
 * Shows the calendar report's records for one selected day and group as a flat list, and runs
 * record actions from that list. onCreate reads the component, date and group position from the
 * intent or the ZOHOCreator globals, then posts the current report into viewModel.reportLiveData.
 * The observer registered in initializeObservers rebuilds the action handler and the list adapter.
 * Action results come back through actionResultLiveData into handleActionAfterExecutingZCAction.
 * Report updates from the ZCViewUtil subscription and results from child screens in
 * onActivityResult feed the same rebuild path, and onDestroy ends the subscription.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider
import com.zoho.creator.ui.base.openurl.OpenUrlScriptActionClientHandler
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.RecordListAdapterHeaderFooterImpl
import com.zoho.creator.ui.report.base.ReportUpdateObserver
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class CalendarEventsListActivity : ZCBaseActivity(), ReportActionClientUIHelper,
    ReportUpdateObserver, OpenUrlScriptActionClientHandler, OpenUrlInterceptorProvider {
    /**
     * Replaced on every successful report emission and on every non-empty rebuild;
     * handleActionAfterExecutingZCAction dereferences it with !!, so it must be set before any
     * action result arrives.
     */
    private var actionHandler: ReportActionHandler? = null
    /**
     * Index of the calendar group this screen lists; -1 when the intent has no "Group_Position"
     * extra, in which case no group header title is shown.
     */
    private var groupPosition: Int = 0
    lateinit var viewModel: CalendarReportViewModel
    /**
     * Built on the first getOpenUrlInterceptor call and reused for the life of the activity.
     */
    private val eventListOpenUrlInterceptor by lazy {
        EventListActivityOpenUrlInterceptor(this)
    }
    private lateinit var recordsListRecyclerView: RecyclerView
    private lateinit var noRecordsAvailableTextView: ZCCustomTextView

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        viewModel = ViewModelProvider(this).get(CalendarReportViewModel::class.java)
        // A component passed in the intent takes precedence over the global current component.
        val currentComponent = if (this.intent.hasExtra("ZCCOMPONENT")) {
            this.intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")
        } else {
            ZOHOCreator.currentComponent
        }
        val currentView = ZOHOCreator.currentView
        val currentApplication = ZOHOCreator.currentApplication
        currentApplication?.let {
            ZCBaseUtil.setTheme(it.themeColor, this)
        }
        this.groupPosition = this.intent.getIntExtra("Group_Position", -1)
        View(this)
        this.setContentView(R.layout.calendar_fragmetn_group_month_list_layout)
        val toolbar = this.findViewById(R.id.toolBarStartScreen) as Toolbar
        this.setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        setListenerForToolbarButtons(toolbar)
        // Without both a component and a report there is nothing to list, so the activity closes
        // immediately.
        if (currentComponent != null && currentView != null) {
            val parentLayout = this.findViewById(R.id.parent_layout) as View
            this.initializeObservers(parentLayout)
            viewModel.zcComponent = currentComponent
            val recyclerView =
                this.findViewById(R.id.recyclerview_layout_for_calendar_monthlist) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            this.recordsListRecyclerView = recyclerView
            this.noRecordsAvailableTextView =
                this.findViewById(R.id.textview_to_display_no_records_available) as ZCCustomTextView
            // The "Selected_Date" extra is required (the !! throws if it is absent) and must match
            // the yyyy-MM-dd pattern parsed in getCalendarFromDate.
            val selectedDate = this.intent.getStringExtra("Selected_Date")!!
            // Called for its side effect: it fills viewModel.cal, which the title formatting on
            // the next line reads.
            getCalendarFromDate(selectedDate)
            val dateString =
                DateFormat.format("d MMMM yyyy", viewModel.cal) as String
            this.findViewById<ZCCustomTextView>(R.id.actionBarTitle).text = dateString
            val reportObjectHolder =
                ReportBaseViewModel.ReportObjectHolder(currentView, false)
            // Posting the report as a success emission triggers the observer set up above, which
            // builds the action handler and adapter; postValue delivers it on the main thread
            // after onCreate returns.
            viewModel.reportLiveData
                .postValue(
                    Resource.success(
                        reportObjectHolder,
                        asyncProperties(viewModel) {
                            showLoading = true
                            isShowCrouton = true
                        }
                    )
                )
            // The subscription is keyed by the report's unique ID; updates arrive in
            // onReportUpdated and are released in onDestroy.
            ZCViewUtil.subscribeToReportUpdates(currentView.getUniqueID(), this)
        } else {
            this.finish()
        }
    }

    /**
     * Registers the three observers that drive every redraw of the list; parentLayout is where the
     * default loading and error handling is shown.
     */
    private fun initializeObservers(parentLayout: View) {
        viewModel.reportLiveData.observe(this, Observer {
            if ((it.status == ResourceStatus.SUCCESS)) {
                // A success emission is assumed to carry a report; a holder without one throws
                // here.
                val zcReport = it.data?.report!!
                if (zcReport.isPadding()) {
                    val cardListParentLayout =
                        this.findViewById<RelativeLayout>(R.id.fragment_container_callistRec)
                    cardListParentLayout.setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.calendar_recordlisting_cardlisting_bgcolor
                        )
                    )
                }
                this.actionHandler = provideActionHandler(zcReport)
                // Only an emission whose actionID equals 1000 lets an empty result close the
                // activity; every other emission just shows the empty-state text.
                this.buildAdapterForList(it.asyncProperties.actionID == 1000)
            }
        })
        // After records change, the default status handling runs first and the list is then
        // rebuilt without ever finishing on an empty result.
        viewModel.recordsUpdated.observerEvent(this, {
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, parentLayout, it)
            this.buildAdapterForList(false)
        })
        // Action results are routed to post-action handling only on success with a non-null
        // holder; other statuses get just the default screen handling.
        viewModel.actionResultLiveData.observerEvent(this, {
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, parentLayout, it)
            val holder = it.data
            if (it.status == ResourceStatus.SUCCESS && holder != null) {
                this.handleActionAfterExecutingZCAction(holder, false, it.asyncProperties)
            }
        })
    }

    /**
     * Reloads the report's records, passing the current network availability so the view model can
     * decide how to fetch.
     */
    private fun initiateRecordsRefresh() {
        viewModel.fetchRecords(
            ZCBaseUtil.isNetworkAvailable(this),
            asyncProperties(viewModel) {
                showLoading = true
            }
        )
    }

    /**
     * The report action handler gets the first chance to consume the result. Only if it declines
     * does ZCReportUIUtil show the standard response, and its success callback either refetches or
     * merges the refreshed records and rebuilds the list.
     */
    private fun handleActionAfterExecutingZCAction(
        holder: CalendarReportZCActionUIHolder,
        isNetworkRefreshNeeded: Boolean,
        properties: AsyncProperties
    ) {
        var handled = false
        if (this.actionHandler!!.handleReportActionResult(holder)) {
            handled = true
        }
        if (!handled) {
            val report = viewModel.getReportFromLiveData()!!
            // A count is reported only for multi-record actions: 3 affected records give 3, while
            // a single record gives 0.
            val successCount = if (holder.recordIds.size > 1) {
                holder.recordIds.size
            } else {
                0
            }
            ZCReportUIUtil.handleActionResponse(
                this,
                null,
                report,
                holder.action.type,
                successCount,
                holder.actionResult!!,
                object : ZCReportUIUtil.HandleActionHandlingCallback {
                    override fun onSuccessBtnClick(isHandled: Boolean, isCancelled: Boolean) {
                        if (!isHandled && !isCancelled) {
                            if (isNetworkRefreshNeeded) {
                                viewModel.fetchRecords(
                                    ZCBaseUtil.isNetworkAvailable(this@CalendarEventsListActivity),
                                    asyncProperties(viewModel) {
                                        showLoading = true
                                    }
                                )
                            } else {
                                // Refreshed records returned with the action are merged into the
                                // report before the rebuild, so the list shows the post-action
                                // values.
                                if (holder.refreshedRecords != null) {
                                    report.addRecords(holder.refreshedRecords!!)
                                }
                                this@CalendarEventsListActivity.buildAdapterForList(false)
                            }
                        }
                    }

                    override fun beforeExecutingOpenUrl() {
                    }

                    override fun isFromHtmlView(): Boolean {
                        return false
                    }
                }
            )
        }
    }

    /**
     * Parses the yyyy-MM-dd string with Locale.US so the parse does not depend on the device
     * locale. It stores the result in viewModel.cal, a new GregorianCalendar, and returns it.
     */
    private fun getCalendarFromDate(selectedDate: String): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var date: Date? = null
        try {
            date = sdf.parse(selectedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        this.viewModel.cal = GregorianCalendar()
        this.viewModel.cal.time = date
        return this.viewModel.cal
    }

    /**
     * Rebuilds the title, the empty state and the adapter from the report currently held in the
     * view model. When shouldFinishIfEmpty is true, an empty record list also closes the activity.
     */
    internal fun buildAdapterForList(shouldFinishIfEmpty: Boolean) {
        val report: ZCReport = viewModel.reportFromLiveData!! as ZCReport

        val customTitle: ZCCustomTextView = this.findViewById(R.id.title_list) as ZCCustomTextView
        customTitle.setTextColor(ZCBaseUtil.getThemeColor(this))
        // The header is skipped when groupPosition is negative or past the last group.
        if (this.groupPosition >= 0 && report.getGroups().size > this.groupPosition) {
            customTitle.setText(
                Html.fromHtml(this.getHeaderTitle(report.getGroups()[this.groupPosition]
                    .groupHeaderValues))
            )
        }
        // The group position is set on the report before its records are read on the next line.
        report.setCalendarReportGroupPosition(this.groupPosition)
        val reportRecordsList =
            ZCViewUtil.getRecords(report)
        // The records are copied into a new list so the adapter works on its own ArrayList.
        val recordsList = ArrayList<ZCRecord>(reportRecordsList)
        if (recordsList.isEmpty()) {
            // finish() only schedules the close, so the empty-state views are still updated below.
            if (shouldFinishIfEmpty) {
                finish()
            }
            noRecordsAvailableTextView.visibility = View.VISIBLE
            recordsListRecyclerView.visibility = View.GONE
        } else {
            noRecordsAvailableTextView.visibility = View.GONE
            recordsListRecyclerView.visibility = View.VISIBLE
            val itemLayoutBuilder: RecordItemLayoutBuilder =
                RecordItemLayoutBuilder(this, report, 1)
            itemLayoutBuilder.buildLayoutModel()
            // A fresh handler is made for the current report so that adapter actions act on the
            // latest report object.
            actionHandler = provideActionHandler(report)
            val adapter =
                RecordListAdapter(
                    this,
                    null,
                    report,
                    recordsList,
                    itemLayoutBuilder,
                    null,
                    actionHandler!!
                )
            // The adapter is told to treat the list as ungrouped, because this screen already
            // shows a single group whose header is the title above.
            adapter.setOverrideGrouping(true)
            adapter.setCustomValueForIsGrouped(false)
            adapter.setHeaderFooterHelper(RecordListAdapterHeaderFooterImpl(this, report))
            recordsListRecyclerView.adapter = adapter
        }
    }

    /**
     * Wraps the report and the view model's component in a calendar-specific action handler and
     * attaches the default client interceptor; the activity serves as both the context and the UI
     * helper.
     */
    private fun provideActionHandler(report: ZCReport): ReportActionHandler {
        val actionHandler = CalendarReportActionHandler(
            this,
            null,
            viewModel.zcComponent,
            report,
            this
        )
        actionHandler.clientInterceptor = CalendarReportActionClientDefaultInterceptor(this)
        return actionHandler
    }

    // Joins the group header values with " - ", showing empty markers as blank
    private fun getHeaderTitle(headerValue: List<String>): String {
        // Trace: ["A", "", "B"] gives "A", then "A - ", then "A -  - B"; an empty list returns "".
        var headerTitle = ""
        if (headerValue.isNotEmpty()) {
            headerTitle = headerValue[0]
            if (headerTitle.length == 0 || headerTitle == "\$\$zc\$\$empty\$\$") {
                headerTitle = ""
            }

            for (i in 1 until headerValue.size) {
                var headerPart = headerValue[i]
                if (headerPart.length == 0 || headerPart == "\$\$zc\$\$empty\$\$") {
                    headerPart = ""
                }
                headerTitle = headerTitle + " - " + headerPart
                if (i == headerValue.size - 1) {
                    break
                }
            }
        }

        return headerTitle
    }

    /**
     * Re-posting the updated report runs the same observer path as onCreate, which replaces the
     * action handler and rebuilds the list.
     */
    public override fun onReportUpdated(zcReport: ZCReport) {
        this.viewModel.reportLiveData
            .postValue(
                Resource.success(
                    ReportBaseViewModel.ReportObjectHolder(
                        zcReport,
                        false
                    ),
                    asyncProperties(viewModel) {
                        showLoading = true
                    }
                )
            )
    }

    /**
     * The unsubscribe uses the ID of whichever report the live data holds at destroy time; if it
     * holds none, no unsubscribe happens.
     */
    protected override fun onDestroy() {
        val zcReport = this.viewModel.getReportFromLiveData()
        if (zcReport != null) {
            ZCViewUtil.unsubscribeToReportUpdates(zcReport.getUniqueID(), this)
        }
        super.onDestroy()
    }

    /**
     * Runs an action on the report as a whole. The loader text is chosen from the action type, and
     * the outcome arrives through actionResultLiveData.
     */
    public override fun executeReportActionAsync(action: ZCAction) {
        val report = this.viewModel.getReportFromLiveData()!!
        viewModel.executeAction(
            action,
            asyncProperties(viewModel) {
                loaderType = 999
                loaderText = (
                    ZCReportUIUtil.getLoaderMessageForAction(
                        this@CalendarEventsListActivity,
                        report,
                        action.type
                    )
                )
            },
            ZCBaseUtil.isNetworkAvailable(this)
        )
    }

    /**
     * Same as the single-argument overload, but the action is applied to the given records.
     */
    public override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        val report = this.viewModel.getReportFromLiveData()!!
        viewModel.executeAction(
            action,
            records,
            asyncProperties(viewModel) {
                loaderType = 999
                loaderText = (
                    ZCReportUIUtil.getLoaderMessageForAction(
                        this@CalendarEventsListActivity,
                        report,
                        action.type
                    )
                )
            },
            ZCBaseUtil.isNetworkAvailable(this)
        )
    }

    /**
     * Returned as a fully qualified class name string rather than a class reference.
     */
    override fun getListViewModelHelperClass(): String? {
        return ListViewModelImplForCalendarReport::class.qualifiedName
    }

    /**
     * Position of the record within the calendar report's records, or -1 from indexOf if it is not
     * among them.
     */
    override fun getCurrentRecordPositionInDetailView(
        zcReport: ZCReport,
        zcRecord: ZCRecord
    ): Int {
        val records = CalendarReportUtils.getCalendarReportRecords(zcReport)
        return records.indexOf(zcRecord)
    }

    /**
     * Calendar lists offer no bulk selection, so any request for it throws.
     */
    override fun showOptionForBulkSelection(action: ZCAction) {
        throw UnsupportedOperationException("Bulk Action is not supported for Calendar Report")
    }

    public fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            (toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout).setOnClickListener {
                onBackPressed()
            }
        }
    }

    /**
     * Results are tried in order: the popup container first, then report script actions, and only
     * then the request codes. Request codes other than 10, 21 and 25 are ignored.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var isHandled = false
        if (!ZCBaseUtilKt.handlePopupWindowForDefaultActivityContainerImpl(
                this,
                requestCode,
                resultCode,
                data,
                true
            )
        ) {
            if (ZCReportUIUtil.handleScriptActionsInReport(
                    this, null,
                    requestCode, resultCode, data, this.viewModel
                )
            ) {
                isHandled = true
            }

            if (!isHandled) {
                if (requestCode != 10) {
                    if (requestCode == 21 || requestCode == 25) {
                        // The globals are restored from this screen's view model because a child
                        // screen may have replaced them.
                        ZOHOCreator.currentComponent = viewModel.zcComponent
                        ZOHOCreator.currentView = viewModel.reportFromLiveData
                        // A missing intent counts as not cancelled. For example, data carrying
                        // isCancelledOpenUrl=true together with a non-OK result skips the refresh,
                        // and any other combination refreshes.
                        val isURLNotCancelled = data?.getBooleanExtra("isCancelledOpenUrl", false)
                            ?.not() ?: true

                        if ((isURLNotCancelled || resultCode == Activity.RESULT_OK)) {
                            this.initiateRecordsRefresh()
                        }
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // When the child asks for it, its data is passed up to this activity's caller
                    // and this screen closes too; otherwise the list is rebuilt and closes if it
                    // has become empty.
                    if (data != null && data.getBooleanExtra(
                            "OPENURL_AND_FINISH_THIS",
                            false
                        )
                    ) {
                        this.setResult(Activity.RESULT_OK, data)
                        this.finish()
                    } else {
                        this.buildAdapterForList(true)
                    }
                } else {
                    this.buildAdapterForList(true)
                }
            }
        }
    }

    /**
     * A refresh requested by a script triggers the same record reload as the request-code path in
     * onActivityResult.
     */
    override fun handleScriptRefreshAction() {
        initiateRecordsRefresh()
    }

    /**
     * Always returns the same lazily created interceptor instance.
     */
    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        return eventListOpenUrlInterceptor
    }
}

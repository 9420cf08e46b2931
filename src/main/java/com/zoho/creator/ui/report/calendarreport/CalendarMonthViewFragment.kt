/*
 * Draws a calendar report as month grids, one per group of the report, with previous/next month
 * buttons and a month title that opens a date picker. The report and the shown month
 * (`viewModel.cal`) live in a view model scoped to the parent fragment. Month buttons shift `cal`,
 * refetch records and then call `refreshUI`, which rebuilds the grids through
 * `buildMonthScrollView`. When the report's `isEmptyGrouped()` is true, the single grid becomes
 * the header of a record list: tapping a day runs `reloadMonthList` and `buildAdapterForList`.
 * Otherwise, tapping a day that shows an event indicator dispatches a `SHOW_EVENTS_LIST` action.
 * `onCreate` must set the view model before `onViewCreated` reads it.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.examples.android.calendar.CalendarAdapter
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontScaleChangeHelper
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.RecordListAdapterHeaderFooterImpl
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.calendarreport.model.CalendarReportUIAction
import com.zoho.creator.ui.report.calendarreport.model.ShowEventsListActionInfo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

open class CalendarMonthViewFragment : CalendarChildFragmentKt(),
    FontScaleChangeHelper {

    private lateinit var calendarNavigationHeaderLayout: LinearLayout
    private lateinit var previousMonth: RelativeLayout
    private lateinit var nextMonth: RelativeLayout
    private lateinit var currentMonthTitleTextView: ZCCustomTextView
    private lateinit var currentMonthTitleLayout: RelativeLayout

    /**
     * Set in `onCreate` by casting the host activity, so a host that is not a `ZCBaseActivity`
     * throws there.
     */
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var mFragmentView: View

    /**
     * Holds the month view that was handed to the list header in `isEmptyGrouped()` mode; every
     * rebuild clears it first.
     */
    private var currentHeaderView: View? = null

    /**
     * Week rows of the last grid built; `buildAdapterForList` reuses it to size the empty-records
     * message.
     */
    private var rowCount: Int = 0
    /**
     * Ten dp converted to pixels, used as the margin around each month block.
     */
    private var padding: Int = 0
    private var scale: Float = 0f

    /**
     * The report calendar's time at the moment a grid is built; it is marked as the current day in
     * that grid.
     */
    private var dateRecDisp: Date? = null

    /**
     * Index of the grid whose day was tapped, read from the grid's tag; it is written into the
     * report before records are read for the list.
     */
    private var groupPosition = 0
    private var headerFooterImpl: RecordListAdapterHeaderFooterImpl? = null

    private lateinit var calendar: Calendar

    /**
     * Built only in the `isEmptyGrouped()` branch of `buildMonthScrollView`; `buildAdapterForList`
     * is reached only from that branch's click listener, so it is set before use.
     */
    private lateinit var layoutBuilder: RecordItemLayoutBuilder

    /**
     * Holds either null, a `RecordListAdapter` or a `NoRecordsAvailableAdapterKt`; its current
     * type decides which branch `buildAdapterForList` takes.
     */
    private var viewAdapter: AbstractBaseAdapter<*>? = null

    lateinit var monthListView: CustomRecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the parent fragment gives this child the same view model instance as any
        // other fragment that asks that parent, so the shown month and report are shared.
        viewModel = ViewModelProvider(requireParentFragment()).get(CalendarReportViewModel::class.java)
        mActivity = activity as ZCBaseActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // `attachToRoot` is false because the fragment framework adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.calendar_fragment_group_month_layout, container, false)
        return mFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scale = mActivity.resources.displayMetrics.density
        padding = ZCBaseUtil.dp2px(10, mActivity)

        val zcReport = viewModel.getReportFromLiveData()

        // Cloning keeps later month navigation on `viewModel.cal` from moving the report's own
        // `calendarInstance`; the `!!` throws if the report has no calendar instance.
        if (zcReport != null) {
            viewModel.cal = zcReport.calendarInstance!!.clone() as GregorianCalendar
        }

        // Lets the font-scale machinery find this fragment through its view; `onDestroyView`
        // removes the tag again.
        view.setTag(R.id.fontScaleHelper, this)
        calendarNavigationHeaderLayout = mFragmentView.findViewById(R.id.headerMenuLayout_groupMonth)
        previousMonth = calendarNavigationHeaderLayout.findViewById(R.id.previousMnth)
        nextMonth = calendarNavigationHeaderLayout.findViewById(R.id.nextMnth)
        currentMonthTitleTextView = calendarNavigationHeaderLayout.findViewById(R.id.titleCal)
        currentMonthTitleLayout = calendarNavigationHeaderLayout.findViewById(R.id.titleCalDisp)

        monthListView = mFragmentView.findViewById(R.id.recyclerview_layout_for_ungrouped_calendar)
        monthListView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        customizeHeaderLayout(calendarNavigationHeaderLayout)

        currentMonthTitleLayout.setOnClickListener {
            showSwitchDateTimePickerDialog()
        }

        // The month is shifted before fetching so the fetch and the later `refreshUI` callback
        // both see the new month.
        previousMonth.setOnClickListener {
            setPreviousOrNextMonth(true)
            val asyncProperties = viewModel.asyncProperties {
                refreshUI()
            }
            viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(activity), asyncProperties)
        }

        nextMonth.setOnClickListener {
            setPreviousOrNextMonth(false)
            val asyncProperties = viewModel.asyncProperties {
                refreshUI()
            }
            viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(activity), asyncProperties)
        }

        // Without a loaded report nothing is drawn here; the grids appear only when `refreshUI`
        // runs.
        if (zcReport != null) {
            refreshUI()
        }
    }

    /**
     * The grids are rebuilt first and the title is set after that; the listener is told only once
     * both are on screen.
     */
    override fun refreshUI() {
        buildMonthScrollView()
        setTitle()
        calenderViewEventListener?.onRecordsListUpdatedInUI()
    }

    private fun setTitle() {
        // `DateFormat.format` returns a `CharSequence`, and it is cast to `String`; the result is
        // the full month name followed by the four-digit year.
        currentMonthTitleTextView.text = DateFormat.format("MMMM yyyy", viewModel.cal) as String
    }

    /**
     * Rebuilds every month grid from scratch. When `isEmptyGrouped()` is true, the month goes into
     * the record list's header and today is clicked programmatically to load the list. Otherwise
     * each group's month is added to the scroll view. It is safe to call repeatedly because old
     * views are removed first.
     */
    private fun buildMonthScrollView() {

        val overallLayout: LinearLayout = mFragmentView.findViewById(R.id.overall_parent_linear_layout)
        val scrollView = mFragmentView.findViewById<View>(R.id.scroll_view) as NestedScrollView
        // Clearing old grids keeps repeated rebuilds (navigation, font-scale changes) from
        // stacking duplicate months.
        overallLayout.removeAllViews()
        if (currentHeaderView != null) {
            currentHeaderView = null
        }
        val zcReport = viewModel.getReportFromLiveData() as ZCReport
        val groups = zcReport.groups
        // Only one of the two containers is shown: the recycler list in `isEmptyGrouped()` mode,
        // the scroll view of per-group months otherwise.
        if (zcReport.isEmptyGrouped() ) {
            scrollView.visibility = View.GONE
            monthListView.visibility = View.VISIBLE
            layoutBuilder = RecordItemLayoutBuilder(mActivity, zcReport, 1)
            layoutBuilder.buildLayoutModel()
        } else {
            scrollView.visibility = View.VISIBLE
            monthListView.visibility = View.GONE
        }

        // Every group's grid is built from the same `viewModel.cal`, so all groups show the same
        // month, each with its own `eventRecordsMap`.
        for (i in groups.indices) {
            val group = groups[i] as ZCGroup
            val recordsMap = group.eventRecordsMap
            val inflater = mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // It is inflated without a parent, so its layout params are assigned explicitly below.
            val singleMonthView = inflater.inflate(R.layout.calendar_item_single_month_view, null) as LinearLayout
            changeTitleDayColor(singleMonthView, mActivity, zcReport, viewModel.cal)
            val calendarView = singleMonthView.findViewById<View>(R.id.gridview) as CustomGridView
            calendarView.selector = ColorDrawable(Color.TRANSPARENT)
            calendarView.isNestedScrollingEnabled = true
            val parentSingleMonthLayout = singleMonthView
                .findViewById<View>(R.id.parent_single_month_layout) as LinearLayout
            val titleLayout = singleMonthView.findViewById<View>(R.id.titleLayout) as LinearLayout
            val monthTitleTextView = singleMonthView.findViewById<ZCCustomTextView>(R.id.item_title)
            if (zcReport.isEmptyGrouped() ) {
                titleLayout.visibility = View.GONE
            } else {
                titleLayout.visibility = View.VISIBLE
                monthTitleTextView.text = Html.fromHtml(ZCViewUtil.getTitle(group.groupHeaderValues))
            }
            dateRecDisp = zcReport.calendarInstance!!.time
            // The adapter receives the shown month, the group's records and the week start day
            // that also drives the day-name labels.
            val calAdapter = CalendarAdapter(context, viewModel.cal,
                recordsMap, zcReport.weekStartsOnValue, true)
            calAdapter.setDefaultTextColorForDay(ContextCompat.getColor(mActivity, R.color.calendar_monthview_grid_dayview_textcolor))
            calAdapter.setTodayTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
            calAdapter.setSelectedDayTextColor(mActivity.getZCAndroidTheme()?.textColorOnPrimary ?: Color.WHITE)
            calAdapter.setItemSelectorDrawable(null)
            // A selection background is drawn only in `isEmptyGrouped()` mode, where a tapped day
            // stays selected while its records are listed.
            if (zcReport.isEmptyGrouped()) {
                calAdapter.setSelectionBgNeeded(true)
            } else {
                calAdapter.setSelectionBgNeeded(false)
            }
            calAdapter.setPreviousNextMonthDaysVisible(false)
            // The date is formatted with the same yyyy-MM-dd pattern as the adapter's `dayString`
            // entries, so the matching cell is highlighted.
            calAdapter.setCurrentDate(
                SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(dateRecDisp)
            )
            calendarView.adapter = calAdapter
            rowCount = 0
            // If `maxWeekNumber` is 0, the cell count gives the rows instead. For example, 35
            // cells / 7 = 5 rows.
            rowCount = if (calAdapter.maxWeekNumber == 0) {
                calendarView.count / 7
            } else {
                calAdapter.maxWeekNumber
            }
            // The height is one 50dp row per week plus one extra 50dp row, plus 46dp for the group
            // title. With 5 rows at density 2 that is 600.5 px + 92 px = 692 px after truncation.
            var param = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (((rowCount + 1) * 50 * scale + 0.5f) + ZCBaseUtil.dp2px(46, context)).toInt()
            )
            // The group title is hidden in this mode, so its 46dp is left out of the height.
            if (zcReport.isEmptyGrouped() ) {
                param = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ((rowCount + 1) * 50 * scale + 0.5f).toInt()
                )
            }
            val monthDateLayout = singleMonthView.findViewById<View>(R.id.gridview_month) as LinearLayout
            monthDateLayout.layoutParams = param

            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Only the first block gets a top margin, so stacked months are separated by a single
            // bottom margin rather than two.
            if (i == 0) {
                param.setMargins(padding, padding, padding, padding)
            } else {
                param.setMargins(padding, 0, padding, padding)
            }
            parentSingleMonthLayout.layoutParams = param

            if (zcReport.isEmptyGrouped() ) {

                // `reLayoutChildren` runs on every touch; returning false leaves the event
                // unconsumed so item clicks still fire.
                calendarView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        calendarView.reLayoutChildren()
                        return false
                    }
                })

                calendarView
                    .setOnItemClickListener { parent, _, position, _ ->
                        val adapter = parent as? GridView ?: return@setOnItemClickListener
                        // Example: a first-row cell (position 2) holding day 30, or a last-rows
                        // cell (position 30) holding day 3, is rejected by the check below as an
                        // overflow day.
                        val dayValue = calAdapter.getDayOfMonth(position)
                        // Ignores empty cells and days that spill over from the adjacent months
                        if (dayValue != -1 && !(position < 6 && dayValue >= 23) && !(position > 28 && dayValue <= 6)) {
                            // Each `dayString` entry is a yyyy-MM-dd date string for that cell.
                            val date =
                                calAdapter.dayString[position] as String

                            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            var newDate: Date? = null
                            try {
                                newDate = sdf.parse(date)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }

                            // Clearing the current-date mark and selecting the tapped cell leaves
                            // only the tapped day highlighted.
                            calAdapter.setCurrentDate(null)
                            calAdapter.setSelectedPosition(position)
                            calAdapter.notifyDataSetChanged()
                            // `cal` is moved to the tapped day, and the report's
                            // `calendarInstance` is then set to that same object, not a copy.
                            viewModel.cal.time = newDate
                            zcReport.calendarInstance = viewModel.cal
                            // The tag set on each grid below identifies which group was tapped.
                            groupPosition = adapter.tag.toString().toInt()
                            reloadMonthList(date)
                        }
                    }
            } else {
                // A fresh `Calendar` for the tapped date becomes the report's instance. The events
                // list action is dispatched only when that cell's `eventIndicat` view is visible.
                calendarView
                    .setOnItemClickListener { parent, v, position, id ->
                        val adapter = parent as? GridView ?: return@setOnItemClickListener
                        val date =
                            calAdapter.dayString[position] as String
                        calAdapter.setCurrentDate(null)
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        var newDate: Date? = null
                        try {
                            newDate = sdf.parse(date)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        val calendar = Calendar.getInstance()
                        calendar.time = newDate

                        zcReport.calendarInstance = calendar
                        val eventIndicatView = v.findViewById<View>(R.id.eventIndicat)
                        if (eventIndicatView.visibility == View.VISIBLE) {
                            actionHandler?.executeAction(
                                CalendarReportUIAction.SHOW_EVENTS_LIST,
                                ShowEventsListActionInfo(
                                    viewModel.zcComponent,
                                    calendar.time,
                                    adapter.tag.toString().toInt(),
                                    null,
                                    null
                                )
                            )
                        }

                    }
            }
            // Click listeners read this tag, so it has to be in place before any click, including
            // the programmatic click on today below.
            calendarView.tag = i
            if (zcReport.isEmptyGrouped() ) {
                val lp = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
                )
                // Explicit params are needed because the view was inflated without a parent before
                // being used as the list header.
                singleMonthView.layoutParams = lp
                singleMonthView.setPadding(0, 7, 0, 0)
                // `provideHeaderFooterImpl` returns the existing helper when there is one, so the
                // header is replaced on the same helper rather than a new one.
                headerFooterImpl = provideHeaderFooterImpl()
                headerFooterImpl?.setHeaderView(singleMonthView)
                currentHeaderView = singleMonthView
                // The list stays empty until the programmatic click below triggers
                // `reloadMonthList`, which installs a real adapter.
                viewAdapter = null
                monthListView.adapter = viewAdapter

                // Clicking today's cell in code selects it and loads its records, as if the user
                // had tapped it.
                val todayPositionFromAdapter = calAdapter.getTodayPosition()
                val view = calAdapter.getView(todayPositionFromAdapter, null, null)
                calendarView.performItemClick(
                    view, todayPositionFromAdapter,
                    calendarView.getItemIdAtPosition(todayPositionFromAdapter)
                )
            } else {
                overallLayout.addView(singleMonthView)
            }
        }
    }

    private fun reloadMonthList(date: String) {
        // Parses the yyyy-MM-dd string into the `calendar` field and rebuilds the list for that
        // day.
        calendar = getCalendarFromDate(date)
        buildAdapterForList(calendar)
    }

    /**
     * Fills the record list under the month header. A non-empty record list gets a new
     * `RecordListAdapter` every time. An empty one gets a `NoRecordsAvailableAdapterKt` sized to
     * the space left on screen. The header/footer helper is attached in every branch so the month
     * grid stays on top of the list.
     */
    private fun buildAdapterForList(calendar: Calendar) {
        val zcReport = viewModel.getReportFromLiveData() as ZCReport
        // The tapped group's index is stored on the report before `ZCViewUtil.getRecords` reads
        // from it.
        zcReport.calendarReportGroupPosition = groupPosition

        val list = ZCViewUtil.getRecords(zcReport)

        // The action handler is created once and then reused by every later adapter.
        if (actionHandler == null) {
            actionHandler = provideActionHandler(viewModel.zcComponent, zcReport)
        }
        val recordList = ArrayList(list)
        if (recordList.isNullOrEmpty().not()) {
            // A new adapter is built when there is none yet or when the no-records placeholder is
            // currently installed.
            if (viewAdapter == null || viewAdapter is NoRecordsAvailableAdapterKt) {
                if (zcReport.isLayoutsTagFound) {
                    viewAdapter = RecordListAdapter(
                        mActivity, this, zcReport,
                        recordList, layoutBuilder, null, actionHandler!!
                    )

                } else {
                    viewAdapter = RecordListAdapter(
                        mActivity, this, zcReport,
                        recordList, layoutBuilder, null, actionHandler!!
                    )
                }
                (viewAdapter as RecordListAdapter).isLeftPanelEnabled = true
                headerFooterImpl = provideHeaderFooterImpl()
                (viewAdapter as RecordListAdapter).setHeaderFooterHelper(headerFooterImpl)
                this.monthListView.adapter = viewAdapter
            } else {
                // An existing `RecordListAdapter` is also replaced by a fresh one rather than
                // updated, so `recordList` is never merged into old data.
                if (viewAdapter is RecordListAdapter) {
                    viewAdapter = RecordListAdapter(
                        mActivity,
                        this,
                        zcReport,
                        recordList,
                        layoutBuilder,
                        null,
                        actionHandler!!
                    )
                    (viewAdapter as RecordListAdapter).isLeftPanelEnabled = true

                    headerFooterImpl = provideHeaderFooterImpl()
                    (viewAdapter as RecordListAdapter).setHeaderFooterHelper(headerFooterImpl)
                    monthListView.adapter = viewAdapter

                    if(zcReport.isLayoutsTagFound) {

                    }
                }
            }
        } else {
            val norecords = ArrayList<String>()
            norecords.add("")
            val display = activity!!.windowManager
                .defaultDisplay
            val rectgle = Rect()
            val window = activity!!.window
            window.decorView.getWindowVisibleDisplayFrame(rectgle)
            val contentViewTop = rectgle.top
            // Space left below the month grid and the header for the empty-list message
            var height =
                display.height - ((rowCount * 50 + 98 + 124) * scale + 0.5f) - contentViewTop
            // Small screens or tall grids can push the result below 100 px or negative, so it is
            // floored at 100.
            if (height < 100) {
                height = 100f
            }
            viewAdapter = NoRecordsAvailableAdapterKt(mActivity, height)
           val recordsMessage = ZCViewUtil.getMessage(mActivity, zcReport,R.string.commonerror_norecords)
            (viewAdapter as NoRecordsAvailableAdapterKt).setNoRecordsText(recordsMessage)

            headerFooterImpl = provideHeaderFooterImpl()
            (viewAdapter as NoRecordsAvailableAdapterKt).setHeaderFooterHelper(headerFooterImpl)
            this.monthListView.adapter = viewAdapter
        }
    }

    /**
     * Returns the already created helper if there is one, so a single helper instance is reused
     * across adapters and header changes.
     */
    private fun provideHeaderFooterImpl(): RecordListAdapterHeaderFooterImpl = headerFooterImpl ?: RecordListAdapterHeaderFooterImpl(
        mActivity,
        viewModel.getReportFromLiveData() as ZCReport
    )

    /**
     * Parses a yyyy-MM-dd string into a new `Calendar`, stores it in the `calendar` field and
     * returns it; on a parse error the stack trace is printed.
     */
    private fun getCalendarFromDate(date: String): Calendar {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var newDate: Date? = null
        try {
            newDate = sdf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        calendar = Calendar.getInstance()
        calendar.time = newDate
        return calendar
    }

    override fun getFragmentView(): View {
        return mFragmentView
    }

    override fun reloadComponent() {
        // Reloads the report with an empty completion callback.
        initiateReportReport(viewModel.asyncProperties { })
    }

    /**
     * Moves `viewModel.cal` by one month. The report's calendar becomes the actual current time
     * when the new month is the current month, or the 1st of the new month otherwise.
     * `Calendar.add` clamps the day, so the 31st moved into a 30-day month lands on the 30th
     * before the day is reset to 1.
     */
    private fun setPreviousOrNextMonth(isPrevious: Boolean) {
        val zcReport = viewModel.getReportFromLiveData() as ZCReport
        viewModel.cal.add(Calendar.MONTH, if (isPrevious) -1 else 1)

        if ((viewModel.cal[Calendar.YEAR] == Calendar.getInstance()[Calendar.YEAR]) && (viewModel.cal[Calendar.MONTH] == Calendar.getInstance()[Calendar.MONTH])) {
            zcReport.calendarInstance = Calendar.getInstance()
        } else {
            viewModel.cal[Calendar.DAY_OF_MONTH] = 1
            zcReport.calendarInstance = viewModel.cal
        }
    }

    /**
     * Fills the seven weekday labels of a month view in the report's week order and colors them.
     * The label for today's weekday is recolored with the theme text color when `cal` is in the
     * current calendar month.
     */
    fun changeTitleDayColor(
        selectedView: LinearLayout,
        activity: Activity?,
        zcReport: ZCReport,
        cal: GregorianCalendar
    ) {
        val color = ZCBaseUtilKt.getThemeTextColor(mActivity)
        val textViews = arrayOf(
            selectedView.findViewById<View>(R.id.d0_label) as TextView,
            selectedView.findViewById<View>(R.id.d1_label) as TextView,
            selectedView.findViewById<View>(R.id.d2_label) as TextView,
            selectedView.findViewById<View>(R.id.d3_label) as TextView,
            selectedView.findViewById<View>(R.id.d4_label) as TextView,
            selectedView.findViewById<View>(R.id.d5_label) as TextView,
            selectedView.findViewById<View>(R.id.d6_label) as TextView
        )
        val dateFormatter: SimpleDateFormat
        // Tablets get abbreviated names from "EEE"; other devices get the narrow form from
        // "EEEEE". The `!!` throws if `activity` is null.
        dateFormatter = if (ZOHOCreator.isTablet(activity!!)) {
            SimpleDateFormat("EEE", Locale.getDefault())
        } else {
            SimpleDateFormat("EEEEE", Locale.getDefault())
        }
        // December 1, 2019 is a Sunday, so the labels are collected from Sunday onwards
        val currentCalendar = Calendar.getInstance()
        currentCalendar[2019, Calendar.DECEMBER] = 1
        // After the loop, `textArray[0]` holds Sunday's name through `textArray[6]` for Saturday.
        val textArray = arrayOfNulls<String>(7)
        for (i in textArray.indices) {
            textArray[i] = dateFormatter.format(currentCalendar.time)
            currentCalendar.add(Calendar.DATE, 1)
        }
        for (tv in textViews) {
            tv.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.calendar_monthview_day_title_textcolor
                )
            )
        }
        setDatesToTextView(textViews, textArray, zcReport)
        if (cal[Calendar.MONTH] == Calendar.getInstance()[Calendar.MONTH]) {
            // `DAY_OF_WEEK` runs from 1 (Sunday) to 7. Example: a Wednesday (4) with
            // `weekStartsOnValue` 1 gives 3, so label index 2; with 0 it gives label index 3.
            var positionOfToday =
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - zcReport.weekStartsOnValue
            // A week starting on Monday (1) with today Sunday (1) gives 0, which wraps to 7 so the
            // last label is highlighted.
            if (positionOfToday <= 0) {
                positionOfToday = 7 + positionOfToday
            }
            when (positionOfToday) {
                in 1..7 -> textViews[positionOfToday - 1].setTextColor(color)
            }
        }
    }

    /**
     * Rotates the Sunday-first names so that label 0 shows the week's start day, wrapping past
     * Saturday back to Sunday.
     */
    private fun setDatesToTextView(
        dayTitles: Array<TextView>,
        titleTexts: Array<String?>,
        zcReport: ZCReport
    ) {
        val weekStartsOnValue = zcReport.weekStartsOnValue
        for (i in 0..6) {
            var textIndex = i + weekStartsOnValue
            // Example: with `weekStartsOnValue` 1, label 6 maps to index 7, which wraps to 0
            // (Sunday).
            if (textIndex >= 7) {
                textIndex -= 7
            }
            dayTitles[i].text = titleTexts[textIndex]
        }
    }

    override fun onDestroyView() {
        // Drops the font-scale tag before the view is destroyed so the helper no longer reaches
        // this fragment through a dead view.
        view?.setTag(R.id.fontScaleHelper, null)
        super.onDestroyView()
    }

    override fun onFontScaleChanged(view: View, oldScale: Float, newScale: Float) {
        // The month title size is re-read from its dimension in pixels, and the grids are rebuilt
        // so their sizes follow the new scale.
        currentMonthTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ZCBaseUtil.activity.resources.getDimension(R.dimen.calendar_header_title_textsize))
        buildMonthScrollView()
    }

    override fun getCurrentTotalRecordCount(): Int {
        val zcReport = viewModel.requireReportFromLiveData()
        return getTotalRecordsCountOfCurrentMonth(zcReport)
    }

    /**
     * Counts records from the first day of the report's calendar month at the start of the day to
     * its last day at the end of the day. For a 30-day month that spans the 1st through the 30th.
     * It uses the report's `calendarInstance`, not `viewModel.cal`.
     */
    private fun getTotalRecordsCountOfCurrentMonth(zcReport: ZCReport): Int {

        val firstDayOfMonth = GregorianCalendar.getInstance()
        firstDayOfMonth.time = zcReport.calendarInstance!!.time
        firstDayOfMonth[Calendar.DAY_OF_MONTH] = firstDayOfMonth.getActualMinimum(
            Calendar.DAY_OF_MONTH
        )
        CalendarReportUtils.setHourToStartOfDay(firstDayOfMonth)

        val lastDayOfMonth = GregorianCalendar.getInstance()
        lastDayOfMonth.time = zcReport.calendarInstance!!.time
        lastDayOfMonth[Calendar.DAY_OF_MONTH] = lastDayOfMonth.getActualMaximum(
            Calendar.DAY_OF_MONTH
        )
        CalendarReportUtils.setHourToEndOfDay(lastDayOfMonth)

        return CalendarReportUtils.getTotalRecordsCount(
            firstDayOfMonth.time, lastDayOfMonth.time, zcReport
        )
    }
}

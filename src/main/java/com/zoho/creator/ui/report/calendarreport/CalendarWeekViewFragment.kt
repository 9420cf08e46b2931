/*
 * Shows one week of a calendar report as blocks in seven day columns. The week comes from the view
 * model's current day and the report's week-start setting. For each of the seven days it collects
 * the records of the selected group and hands them to the WeekView as events, with a title giving
 * the date range. The view model belongs to the parent fragment, so the current day and the report
 * are shared with it. Moving by weeks redraws from the records already held, unless the new day
 * falls outside the fetched month; then the report is fetched again. A tap on a block asks the
 * action handler to show that day's list, and a long press on a one-record block asks to edit it.
 */
package com.zoho.creator.ui.report.calendarreport

import android.graphics.RectF
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.lifecycle.ViewModelProvider

import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.report.calendarreport.model.CalendarReportUIAction
import com.zoho.creator.ui.report.calendarreport.model.ShowEventsListActionInfo

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * The week of the selected day, its records as blocks in seven day columns. A block opens the
 * events list of its day.
 */
class CalendarWeekViewFragment : CalendarChildFragmentKt(), WeekView.EventClickListener, WeekView.EventLongPressListener {

    /**
     * Set in onCreate. The three views below are set in onCreateView and onViewCreated, so nothing
     * may read them before the view exists.
     */
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var mFragmentView: View
    private lateinit var weekView: WeekView
    private lateinit var currentWeekTitleTextView: ZCCustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the parent fragment, so cal and the report are the same objects the parent
        // works with.
        viewModel = ViewModelProvider(requireParentFragment())[CalendarReportViewModel::class.java]
        mActivity = requireActivity() as ZCBaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mFragmentView = inflater.inflate(R.layout.calendar_fragment_group_week_layout, container, false)
        return mFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val report = viewModel.reportFromLiveData
        if (report != null) {
            // Works on a copy of the report's day. The report's calendar stays unchanged until
            // moveWeek stores this calendar back into it.
            viewModel.cal = report.calendarInstance!!.clone() as GregorianCalendar
        }
        val header = mFragmentView.findViewById<LinearLayout>(R.id.headerMenuLayout_groupWeek)
        customizeHeaderLayout(header)
        currentWeekTitleTextView = header.findViewById(R.id.titleCal)
        header.findViewById<RelativeLayout>(R.id.titleCalDisp).setOnClickListener { showSwitchDateTimePickerDialog() }
        header.findViewById<RelativeLayout>(R.id.previousMnth).setOnClickListener { moveWeek(-1) }
        header.findViewById<RelativeLayout>(R.id.nextMnth).setOnClickListener { moveWeek(1) }
        weekView = mFragmentView.findViewById(R.id.weekView)
        // Seven visible days, so one screen holds the whole week that refreshUI loads.
        weekView.setNumberOfVisibleDays(7)
        weekView.setDateTimeInterpreter(CalendarTimeInterpreter(DateFormat.is24HourFormat(mActivity)))
        weekView.setOnEventClickListener(this)
        weekView.setEventLongPressListener(this)
        weekView.setShowNowLine(true)
        // refreshUI requires a loaded report, so the first draw waits until one is there.
        if (report != null) {
            refreshUI()
        }
    }

    /** The first day of the shown week, at the start of the day. */
    private fun getWeekStart(): Calendar {
        // Cloned so viewModel.cal keeps the day the user is on; only the copy is moved back to the
        // week start.
        val weekStart = viewModel.cal.clone() as Calendar
        CalendarReportUtils.setHourToStartOfDay(weekStart)
        // weekStartsOnValue 0 starts weeks on Sunday, 1 on Monday.
        val firstDayOfWeek = Calendar.SUNDAY + (viewModel.reportFromLiveData?.weekStartsOnValue ?: 0)
        // Steps back one day at a time. From a Wednesday with weekStartsOnValue 1 (Monday), it
        // steps back two days; with 0 (Sunday), three. It does not move if the day already is the
        // first day of the week.
        while (weekStart[Calendar.DAY_OF_WEEK] != firstDayOfWeek) {
            weekStart.add(Calendar.DATE, -1)
        }
        return weekStart
    }

    private fun getWeekEnd(): Calendar {
        // Six days after the start, at the end of that day. A Monday start gives the following
        // Sunday, so the range covers all seven days.
        val weekEnd = getWeekStart()
        weekEnd.add(Calendar.DATE, 6)
        CalendarReportUtils.setHourToEndOfDay(weekEnd)
        return weekEnd
    }

    private fun getSelectedGroupPosition(report: ZCReport): Int {
        // Falls back to the first group when the stored position is not a valid index, for example
        // -1 or a position past the last group.
        return if (report.calendarReportGroupPosition in report.groups.indices) report.calendarReportGroupPosition else 0
    }

    override fun refreshUI() {
        val report = viewModel.requireReportFromLiveData()
        val weekStart = getWeekStart()
        // A set, so a record returned for more than one day of the week is added once, in the
        // order first seen.
        val weekRecords = LinkedHashSet<ZCRecord>()
        if (report.groups.isNotEmpty()) {
            // With no groups the week is drawn empty.
            val eventRecordsMap = report.groups[getSelectedGroupPosition(report)].eventRecordsMap
            val day = weekStart.clone() as Calendar
            for (i in 0 until 7) {
                // Reads the records held for each of the seven days in turn, starting at the week
                // start.
                weekRecords.addAll(CalendarReportUtils.getRecordsFromMonthEvents(eventRecordsMap, day.time))
                day.add(Calendar.DATE, 1)
            }
        }
        weekView.setCal(weekStart)
        // Events are built against the week start, so blocks land in the right day columns.
        weekView.setEventsList(CalendarReportUtils.getEventsForSelectedDate(weekStart.time, weekRecords.toList(), mActivity, report))
        // The start shows month and day only, the end adds the year, so the year appears once in
        // the title.
        currentWeekTitleTextView.text = DateFormat.format("MMM d", weekStart).toString() + " - " +
                DateFormat.format("MMM d, yyyy", getWeekEnd()).toString()
        // The total shown by the parent depends on the visible week, so it is told to recount.
        calenderViewEventListener?.onRecordsListUpdatedInUI()
    }

    /**
     * Moves by weeks; a week outside the month whose records are held fetches that month's.
     */
    private fun moveWeek(weeks: Int) {
        val report = viewModel.requireReportFromLiveData()
        // A negative count moves back; -1 subtracts seven days.
        viewModel.cal.add(Calendar.DATE, 7 * weeks)
        // The report now holds the same calendar object, so it follows later moves too.
        report.calendarInstance = viewModel.cal
        val recordsMonthYear = report.recordsMonthYear
        // recordsMonthYear holds the month (one) and year (two) of the fetched records. Only the
        // month and year of the day in cal are compared. When recordsMonthYear is null, the view
        // just redraws.
        if (recordsMonthYear != null && (viewModel.cal[Calendar.MONTH] != recordsMonthYear.one || viewModel.cal[Calendar.YEAR] != recordsMonthYear.two)) {
            initiateReportReport(viewModel.asyncProperties { })
        } else {
            refreshUI()
        }
    }

    /**
     * Passes the block's start time, the group in use and the block's id to the events-list
     * action.
     */
    override fun onEventClick(event: WeekViewEvent, eventRect: RectF?) {
        val report = viewModel.reportFromLiveData ?: return
        actionHandler?.executeAction(
            CalendarReportUIAction.SHOW_EVENTS_LIST,
            ShowEventsListActionInfo(viewModel.zcComponent, event.startTime.time, getSelectedGroupPosition(report), event.id)
        )
    }

    override fun onEventLongPress(event: WeekViewEvent, eventRect: RectF?) {
        val report = viewModel.reportFromLiveData ?: return
        // Edit works only on a block that stands for one record.
        if (report.isEditAllowed && event.groupRecords.size == 1) {
            actionHandler?.executeAction(ZCAction(ZCActionType.EDIT, mActivity.getString(R.string.ui_label_edit), ""), event.groupRecords[0])
        }
    }

    /**
     * Counts from the first day's start to the last day's end, matching the range refreshUI shows.
     */
    override fun getCurrentTotalRecordCount(): Int {
        val report = viewModel.requireReportFromLiveData()
        return CalendarReportUtils.getTotalRecordsCount(getWeekStart().time, getWeekEnd().time, report)
    }

    override fun getFragmentView(): View {
        return mFragmentView
    }

    /**
     * Fetches the whole report again instead of redrawing from held records.
     */
    override fun reloadComponent() {
        initiateReportReport(viewModel.asyncProperties { })
    }
}

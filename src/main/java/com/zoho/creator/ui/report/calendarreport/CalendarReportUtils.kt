/*
 * Day lookups normalise a date to midnight in the default time zone, so the eventRecordsMap keys
 * must be midnights made the same way for a lookup to hit. The selected day comes from the
 * report's calendarInstance and the group from calendarReportGroupPosition. The day and week
 * blocks are built by grouping records that share both start and end.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.PopupMenu

import androidx.core.content.ContextCompat

import com.alamkanak.weekview.WeekViewEvent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

import java.util.Calendar
import java.util.Date

/**
 * Reading a calendar report's records: each group keeps its records by the days they span
 * (eventRecordsMap, keyed by the start of the day).
 */
object CalendarReportUtils {

    @JvmStatic
    fun setHourToStartOfDay(calendar: Calendar) {
        // Midnight in the calendar's own time zone; 14:35:10.250 becomes 00:00:00.000 on the same
        // day.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
    }

    @JvmStatic
    fun setHourToEndOfDay(calendar: Calendar) {
        // The last millisecond of the day, so a range ending here includes the whole day.
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
    }

    /**
     * Uses the default time zone and locale; this is the same normalisation the map keys must
     * follow.
     */
    private fun startOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        setHourToStartOfDay(calendar)
        return calendar.time
    }

    /**
     * The records of the day that holds date, earliest first.
     */
    @JvmStatic
    fun getRecordsFromMonthEvents(eventRecordsMap: Map<Date, List<ZCRecord>>, date: Date): List<ZCRecord> {
        // Needs an exact midnight key; a day with no entry gives an empty list.
        val records = eventRecordsMap[startOfDay(date)] ?: return emptyList()
        // Returns a new sorted list, with records that have no start time first.
        return records.sortedBy { it.startTime }
    }

    /**
     * The records of the report's selected day (its calendar instance).
     */
    @JvmStatic
    fun getRecordsFromMonthEvents(report: ZCReport, eventRecordsMap: Map<Date, List<ZCRecord>>): List<ZCRecord> {
        // With no calendar instance, no day is selected, so the result is empty.
        val selected = report.calendarInstance?.time ?: return emptyList()
        return getRecordsFromMonthEvents(eventRecordsMap, selected)
    }

    /**
     * The records of the selected day in the selected group (the first when none is selected), as
     * the list under the month and the events list show them.
     */
    @JvmStatic
    @JvmOverloads
    fun getCalendarReportRecords(report: ZCReport, context: Context? = null): ArrayList<ZCRecord> {
        val groups = report.groups
        if (groups.isEmpty()) {
            return ArrayList()
        }
        val position = report.calendarReportGroupPosition
        // An out-of-range position, such as -1 or 4 with three groups, falls back to the first
        // group.
        val group = if (position in groups.indices) groups[position] else groups[0]
        return ArrayList(getRecordsFromMonthEvents(report, group.eventRecordsMap))
    }

    /**
     * How many records fall on a day from from to to, each counted once however many days it
     * spans or groups it stands in.
     */
    @JvmStatic
    fun getTotalRecordsCount(from: Date, to: Date, report: ZCReport): Int {
        // Collecting ids in a set counts a record once, even when it appears under several days or
        // groups.
        val recordIds = HashSet<String>()
        for (group in report.groups) {
            for ((day, records) in group.eventRecordsMap) {
                // A day key counts when it is not before the midnight of from and not after to.
                // For example, a from of Tuesday 15:00 still takes Tuesday's key, and a to of
                // Tuesday 23:59 excludes Wednesday's key.
                if (!day.before(startOfDay(from)) && !day.after(to)) {
                    records.forEach { recordIds.add(it.recordId) }
                }
            }
        }
        return recordIds.size
    }

    /**
     * The day's records as blocks of the day and week views. Records with the same start and end
     * make one block, which opens the events list when tapped.
     */
    @JvmStatic
    fun getEventsForSelectedDate(date: Date, records: List<ZCRecord>?, activity: Activity, report: ZCReport): List<WeekViewEvent> {
        val events = ArrayList<WeekViewEvent>()
        // A null or empty list gives no events.
        if (records.isNullOrEmpty()) {
            return events
        }
        val defaultColor = ContextCompat.getColor(activity, R.color.calendar_dayview_event_default_bg)
        // Keeps spans in the order they first appear. Records without a start time are skipped.
        val bySpan = LinkedHashMap<Pair<Date?, Date?>, MutableList<ZCRecord>>()
        for (record in records) {
            if (record.startTime != null) {
                bySpan.getOrPut(Pair(record.startTime, record.endTime)) { ArrayList() }.add(record)
            }
        }
        for ((span, spanRecords) in bySpan) {
            val start = Calendar.getInstance()
            start.time = span.first!!
            val end = Calendar.getInstance()
            // With no end time, the block has zero length and sits at its start.
            end.time = span.second ?: span.first!!
            val first = spanRecords[0]
            // A single record uses its own title, or empty text; several records show a counted
            // label.
            val name = if (spanRecords.size == 1) first.eventTitle ?: "" else activity.getString(R.string.calendar_label_events, spanRecords.size)
            // The id is the record id read as a number, or else the current event count; for
            // example, id "abc" with two events already made gives 2.
            val event = WeekViewEvent(first.recordId.toLongOrNull() ?: events.size.toLong(), name, start, end)
            // The colour comes from the first record. An empty or unparsable colour falls back to
            // the default.
            event.color = parseColor(first.eventTitleBgColor, defaultColor)
            event.groupRecords.addAll(spanRecords)
            events.add(event)
        }
        return events
    }

    private fun parseColor(color: String?, fallback: Int): Int {
        return try {
            // Color.parseColor throws IllegalArgumentException on a colour it cannot read, which
            // is caught below.
            if (color.isNullOrEmpty()) fallback else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            fallback
        }
    }

    /**
     * Calendars switch between month, week and day; timelines keep their one view.
     */
    @JvmStatic
    fun isCalendarViewSwitchSupportedForReport(type: ZCComponentType?): Boolean {
        // Only CALENDAR switches between views; every other type, and null, does not.
        return type == ZCComponentType.CALENDAR
    }

    /**
     * The menu of calendar views (5 month, 6 week, 7 day); the one picked is shown.
     */
    @JvmStatic
    fun showCalenderViewOptionsPopup(anchor: View, report: ZCReport, reportFragmentHelper: ReportFragmentHelper) {
        // The item ids 5, 6 and 7 are stored directly as the report's calendarReportType.
        val popup = PopupMenu(anchor.context, anchor)
        popup.menu.add(0, 5, 0, R.string.calendar_label_month)
        popup.menu.add(0, 6, 1, R.string.calendar_label_week)
        popup.menu.add(0, 7, 2, R.string.calendar_label_day)
        popup.setOnMenuItemClickListener { item ->
            report.calendarReportType = item.itemId
            // The day-view flag is true only for id 7.
            report.isCalenderDayView = item.itemId == 7
            (reportFragmentHelper as? CalendarReportFragmentHelper)?.switchToView(item.itemId)
            (anchor.context as? Activity)?.invalidateOptionsMenu()
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }
}

/*
 * Drives the calendar report screen under Robolectric against the local server from
 * LocalServerRule. Each test opens the Orders_Calendar component through ReportScreens and waits
 * for the month fragment. It then reads the grid adapter, the listed records and the title views.
 * The month grid is read by binding cells through CalendarAdapter.getView and checking the
 * eventIndicat dot, with adapter.dayString giving each position's day as yyyy-MM-dd. Every wait
 * for asynchronous loading goes through ReportScreens.waitFor, whose block gives null until the
 * expected state is there.
 */
package com.zoho.creator.ui.report.calendarreport

import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.RecordListingItemView
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.ReportScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import com.zoho.creator.ui.report.calendarreport.model.CalendarReportUIAction
import com.zoho.creator.ui.report.calendarreport.model.ShowEventsListActionInfo
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * The calendar report of the data file's orders (dated 2 and 5 January 2024, opening on 2
 * January): the month grid marks the days that have records and lists the picked day's records,
 * the events list shows one day's, the day and week views count theirs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CalendarReportTest {

    /**
     * Serves the report data, including the two January orders, for each test.
     */
    @get:Rule
    val local = LocalServerRule()

    /**
     * The helpers must be registered before ReportScreens.open is called, so this runs ahead of
     * every test.
     */
    @Before
    fun helpers() = ReportScreens.registerHelpers()

    @Test
    fun monthMarksTheDaysWithRecordsAndListsThePickedDay() {
        val activity = ReportScreens.open(ReportScreens.component("Orders_Calendar")).get()
        val month = ReportScreens.waitFor("the month view") { ReportScreens.findChild<CalendarMonthViewFragment>(activity.supportFragmentManager) }
        // The title shows the month of the opening day, 2 January 2024.
        assertEquals("January 2024", month.requireView().findViewById<TextView>(R.id.titleCal).text.toString())
        // The grid is built inside monthListView only after loading, so the wait returns the first
        // GridView found there.
        val grid = ReportScreens.waitFor("the month grid") { ReportScreens.views(month.monthListView).filterIsInstance<GridView>().firstOrNull() }
        // Only the two days with orders carry the dot; every other cell in the grid has none.
        assertEquals(listOf("2024-01-02", "2024-01-05"), daysWithRecords(grid))
        // Before any tap, the list under the grid holds the opening day's record, 201 of 2
        // January.
        assertEquals(listOf("201"), listedRecords(month))

        // The click goes through the grid's item click listener with no view and only the position
        // of 5 January.
        grid.performItemClick(null, dayPosition(grid, "2024-01-05"), 0)
        // Picking a day reloads the listed records asynchronously, so the wait lasts until 202,
        // the order of 5 January, is the only one listed.
        ReportScreens.waitFor("the records of 5 January") { listedRecords(month).takeIf { it == listOf("202") } }

        // nextMnth moves the month forward; the title changes once the new month is built.
        month.requireView().findViewById<View>(R.id.nextMnth).performClick()
        ReportScreens.waitFor("February") {
            month.requireView().findViewById<TextView>(R.id.titleCal).text.takeIf { it == "February 2024" }
        }
        // The February grid replaces January's, so it is looked up again rather than reusing grid.
        val february = ReportScreens.waitFor("the February grid") { ReportScreens.views(month.monthListView).filterIsInstance<GridView>().firstOrNull() }
        // No order falls in February, so no cell shows a dot.
        assertEquals(emptyList<String>(), daysWithRecords(february))
    }

    @Test
    fun dayAndWeekViewsShowAndCountTheirRecords() {
        val activity = ReportScreens.open(ReportScreens.component("Orders_Calendar")).get()
        ReportScreens.waitFor("the month view") { ReportScreens.findChild<CalendarMonthViewFragment>(activity.supportFragmentManager) }
        // The report fragment holds the count view shared by the month, day and week views.
        val calendar = ReportScreens.findChild<CalendarReportFragment>(activity.supportFragmentManager)!!
        val count = calendar.requireView().findViewById<TextView>(R.id.count_view)
        // The month view counts both January orders.
        assertEquals("2", count.text.toString())

        // 7 is the value that switches the report to its day view, as the wait below for
        // CalendarDayViewFragment shows.
        calendar.loadChildFragment(7)
        val day = ReportScreens.waitFor("the day view") { ReportScreens.findChild<CalendarDayViewFragment>(activity.supportFragmentManager) }
        // The day view opens on Tuesday 2 January, which has one order, so the shared count drops
        // to 1.
        assertEquals("Tue, Jan 2, 2024", day.requireView().findViewById<TextView>(R.id.titleCal).text.toString())
        assertEquals("1", count.text.toString())

        // 6 switches to the week view, here the week from Sunday 31 December to Saturday 6
        // January.
        calendar.loadChildFragment(6)
        val week = ReportScreens.waitFor("the week view") { ReportScreens.findChild<CalendarWeekViewFragment>(activity.supportFragmentManager) }
        assertEquals("Dec 31 - Jan 6, 2024", week.requireView().findViewById<TextView>(R.id.titleCal).text.toString())
        // Both orders, on 2 and 5 January, fall in that week, so the count goes back to 2.
        assertEquals("2", count.text.toString())
    }

    @Test
    fun eventsListShowsTheRecordsOfTheDay() {
        val component = ReportScreens.component("Orders_Calendar")
        val activity = ReportScreens.open(component).get()
        val month = ReportScreens.waitFor("the month view") { ReportScreens.findChild<CalendarMonthViewFragment>(activity.supportFragmentManager) }
        // The report the month view already loaded is reused, so the action handler works on the
        // same records the screen shows.
        val report = month.viewModel.requireReportFromLiveData()
        // GregorianCalendar months are zero-based, hence Calendar.JANUARY; the date is midnight of
        // 5 January in the default time zone.
        val day = GregorianCalendar(2024, Calendar.JANUARY, 5).time
        CalendarReportActionHandler(activity, month, component, report, month.parentFragment as CalendarReportFragment)
            .executeAction(CalendarReportUIAction.SHOW_EVENTS_LIST, ShowEventsListActionInfo(component, day, 0, null))

        // Robolectric does not start the activity itself; the intent the handler sent is taken
        // from the shadow and used to build the events list activity.
        val events = Robolectric.buildActivity(CalendarEventsListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("5 January 2024", events.findViewById<TextView>(R.id.actionBarTitle).text.toString())
        val list = events.findViewById<RecyclerView>(R.id.recyclerview_layout_for_calendar_monthlist)
        // Records are bound to the RecyclerView after loading, so the wait lasts until at least
        // one item view exists.
        val shown = ReportScreens.waitFor("the day's records") { ReportScreens.views(list).filterIsInstance<RecordListingItemView>().takeIf { it.isNotEmpty() } }
        // Only order 202 falls on 5 January.
        assertEquals(1, shown.size)
    }

    @Test
    fun aDayCellReusedForADayWithoutRecordsShowsNoDot() {
        val activity = ReportScreens.open(ReportScreens.component("Orders_Calendar")).get()
        val month = ReportScreens.waitFor("the month view") { ReportScreens.findChild<CalendarMonthViewFragment>(activity.supportFragmentManager) }
        val grid = ReportScreens.waitFor("the month grid") { ReportScreens.views(month.monthListView).filterIsInstance<GridView>().firstOrNull() }
        // The adapter is cast to its concrete class so that getView can be called directly and
        // dayString read.
        val adapter = grid.adapter as com.examples.android.calendar.CalendarAdapter
        // the grid scrolls: the cell of 2 January, which has a record, is reused for 3 January
        val cell = adapter.getView(dayPosition(grid, "2024-01-02"), null, grid)
        // Built fresh, the cell for 2 January shows the dot.
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.eventIndicat).visibility)
        // Binding 3 January into the same cell as convertView must hide the dot again; a stale
        // VISIBLE would mark a day that has no records.
        adapter.getView(dayPosition(grid, "2024-01-03"), cell, grid)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.eventIndicat).visibility)
    }

    /** The records the month lists under the grid: the picked day's. */
    private fun listedRecords(month: CalendarMonthViewFragment): List<String> =
        ZCViewUtil.getRecords(month.viewModel.requireReportFromLiveData()).map { it.recordId }

    /** The days of the grid whose cell shows the record dot. */
    private fun daysWithRecords(grid: GridView): List<String> {
        // Each position is bound into a new cell with a null convertView, so a cell's dot depends
        // only on its own day and never on an earlier binding.
        val adapter = grid.adapter as com.examples.android.calendar.CalendarAdapter
        // Every grid position is checked, and the visible ones are mapped to their day strings in
        // grid order.
        return (0 until adapter.count).filter { position ->
            adapter.getView(position, null, grid).findViewById<View>(R.id.eventIndicat).visibility == View.VISIBLE
        }.map { adapter.dayString[it] }
    }

    /**
     * dayString holds one yyyy-MM-dd string per grid position; a day missing from the grid gives
     * -1.
     */
    private fun dayPosition(grid: GridView, day: String): Int = (grid.adapter as com.examples.android.calendar.CalendarAdapter).dayString.indexOf(day)
}

/*
 * Drives the kanban report against the local server. It opens Orders_Board, reads each status
 * tab's title and count, then drags the Open column's only card onto the Closed tab. The drag
 * starts with the column fragment's long-click handler. It continues as ACTION_MOVE events in the
 * board's own coordinates and ends with ACTION_UP. The result is checked both in the view model's
 * columns and in the record fetched again from the server.
 */
package com.zoho.creator.ui.report.kanban

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.report.ReportScreens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The kanban report of the orders by status: a column per status with its count and records; a
 * card dragged onto another column's title moves the record to that status.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class KanbanReportTest {

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun helpers() = ReportScreens.registerHelpers()

    @Test
    fun columnsHoldTheirRecordsAndADroppedCardChangesItsStatus() {
        val component = ReportScreens.component("Orders_Board")
        val activity = ReportScreens.open(component).get()
        val board = ReportScreens.waitFor("the board") { ReportScreens.findChild<KanbanReportFragment>(activity.supportFragmentManager) }
        val kanbanView = board.requireView() as KanbanView
        val tabs = kanbanView.findViewById<TabLayout>(R.id.kanban_tabLayout)
        // Each tab reads as its title and count joined by a space; Closed starts empty.
        assertEquals(listOf("Open 1", "Shipped 1", "Closed 0"), (0 until tabs.tabCount).map { tabText(tabs, it) })
        // The wait lasts until the first column fragment found has bound at least one card.
        val open = ReportScreens.waitFor("the Open column's card") {
            ReportScreens.findChild<KanbanColumnFragment>(board.childFragmentManager)?.takeIf { it.recyclerView.childCount > 0 }
        }
        assertEquals(listOf("201"), open.zcKanbanColumn.records.map { it.recordId })

        // Long press the card, drag it onto the "Closed" title and let go.
        val card = open.recyclerView.getChildAt(0)
        // The long click starts the drag, so the touch events below move the card.
        open.onItemLongClicked(card)
        // The TabLayout's first child is its tab strip, and the strip's third child is the Closed
        // tab, in the order Open, Shipped, Closed.
        val closedTitle = (tabs.getChildAt(0) as ViewGroup).getChildAt(2)
        val target = Rect()
        closedTitle.getDrawingRect(target)
        // The tab's rect is converted into kanbanView's coordinates because the touch events are
        // dispatched to kanbanView.
        kanbanView.offsetDescendantRectToMyCoords(closedTitle, target)
        // A first move from the board's middle comes before the move onto the tab, giving the drag
        // a change of position to follow.
        touch(kanbanView, MotionEvent.ACTION_MOVE, kanbanView.width / 2f, kanbanView.height / 2f)
        touch(kanbanView, MotionEvent.ACTION_MOVE, target.exactCenterX(), target.exactCenterY())
        touch(kanbanView, MotionEvent.ACTION_UP, target.exactCenterX(), target.exactCenterY())
        // Idling the main looper for a second runs what the drop posted, including delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // A ViewModelProvider scoped to the board returns the same view model the fragment uses,
        // so zcReport is the screen's live report.
        val report = ViewModelProvider(board)[KanbanReportViewModel::class.java].zcReport
        // Index 2 is Closed, matching the tab order; the move is asynchronous, so the wait lasts
        // until a record arrives there.
        ReportScreens.waitFor("the moved record") { report.kanbanColumns[2].records.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("201"), report.kanbanColumns[2].records.map { it.recordId })
        assertEquals(emptyList<String>(), report.kanbanColumns[0].records.map { it.recordId })
        // Fetching the record again from the server checks the saved status, not just the moved
        // card.
        val saved = runBlocking { ZOHOCreatorReportUtil.getReport(component, true, "201", true) }
        assertEquals("Closed", saved.records[0].getValues().first { it.field.fieldName == "Status" }.value)
    }

    /**
     * The !! hold because every tab here carries a custom view with both text views.
     */
    private fun tabText(tabs: TabLayout, position: Int): String {
        val view = tabs.getTabAt(position)!!.customView!!
        return view.findViewById<TextView>(R.id.kanban_tab_title_textview).text.toString() + " " +
                view.findViewById<TextView>(R.id.kanban_tab_record_count_textview).text
    }

    /**
     * Down time and event time are both now, and recycle returns the event to the pool after
     * dispatch.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }
}

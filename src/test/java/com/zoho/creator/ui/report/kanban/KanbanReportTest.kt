package com.zoho.creator.ui.report.kanban

import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.ReportScreens
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The kanban report of the orders by status: a column per status, titled with its count of
 * records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class KanbanReportTest {

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun helpers() = ReportScreens.registerHelpers()

    @Test
    fun columnsShowTheirStatusesAndCounts() {
        val component = ReportScreens.component("Orders_Board")
        val activity = ReportScreens.open(component).get()
        val board = ReportScreens.waitFor("the board") { ReportScreens.findChild<KanbanReportFragment>(activity.supportFragmentManager) }
        val tabs = board.requireView().findViewById<TabLayout>(R.id.kanban_tabLayout)
        assertEquals(listOf("Open 1", "Shipped 1", "Closed 0"), (0 until tabs.tabCount).map { tabText(tabs, it) })
    }

    private fun tabText(tabs: TabLayout, position: Int): String {
        val view = tabs.getTabAt(position)!!.customView!!
        return view.findViewById<TextView>(R.id.kanban_tab_title_textview).text.toString() + " " +
                view.findViewById<TextView>(R.id.kanban_tab_record_count_textview).text
    }
}

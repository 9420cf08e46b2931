/*
 * Checks the sort and group screens of All Orders, reached from the program's start. apply opens
 * either screen from its footer icon, chooses a column and an order, and taps done. It then passes
 * the screen's result back to the report by hand, after which the report reloads. shown keeps the
 * watched texts in the order they appear on screen, so each test can compare that order.
 */
package com.zoho.creator.ui.report

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.zoho.bookings.a.R
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The sort and group screens of the Orders application's All Orders report, from the program's
 * start: a column chosen there with its order, applied, brings the records back in that order or
 * under their group's value.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportSortGroupTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** From the report's footer icon [icon], the screen it opens, where [column] is given the order at [order] (0 ascending, 1 descending) and applied. */
    private fun apply(report: Activity, icon: Int, column: String, order: Int) {
        // The footer icons are text glyphs, so the icon is found by its string.
        AppStarter.findText(report, app.getString(icon))!!.performClick()
        // A null class makes follow() take the next started activity, whichever screen it is.
        val screen = AppStarter.follow(report, null)
        AppStarter.waitFor { AppStarter.findText(screen, column) != null }
        // the toolbar's close action: its icon, once, beside its label
        assertEquals(listOf(app.getString(R.string.icon_close), app.getString(R.string.ui_label_back)),
            ReportScreens.texts(screen.findViewById(R.id.backCancelActionLayout)))
        // Tapping the column opens a chooser dialog of orders; the list index is the order number.
        AppStarter.findText(screen, column)!!.performClick()
        val orders = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listViewChooser)
        orders.performItemClick(orders.adapter.getView(order, null, orders), order, order.toLong())
        val apply = screen.findViewById<View>(R.id.doneActionLayout)
        // The done action is polled until it becomes enabled before it is tapped.
        AppStarter.waitFor { apply.isEnabled }
        apply.performClick()
        // The report started this screen for a result; Robolectric does not deliver it, so the
        // screen's result code and intent are fed back with the matching intent.
        val started = shadowOf(report).nextStartedActivityForResult
        shadowOf(report).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** The report's shown texts among [texts], in the order shown. */
    private fun shown(report: Activity, vararg texts: String) = AppStarter.visibleTexts(report).filter { it in texts }

    @Test
    fun sortingByAColumnBringsTheRecordsBackInItsOrder() {
        // the report's own order is by date, Ann's order first; Ben's order has the smaller quantity
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        apply(report, R.string.icon_sort, "Quantity", 0)
        // Ascending quantity puts the second customer's smaller order ahead of the first's.
        AppStarter.waitFor { shown(report, "ann@example.com", "ben@example.com") == listOf("ben@example.com", "ann@example.com") }
    }

    @Test
    fun groupingByAColumnShowsTheRecordsUnderItsValues() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        apply(report, R.string.icon_groupby, "Status", 1)
        AppStarter.waitFor {
            // With descending Status, the "Shipped" group comes first with its record, then "Open"
            // with its record.
            shown(report, "Open", "Shipped", "ann@example.com", "ben@example.com") == listOf("Shipped", "ben@example.com", "Open", "ann@example.com")
        }
    }
}

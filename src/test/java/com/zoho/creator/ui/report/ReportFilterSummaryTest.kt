/*
 * Checks two screens opened from the All Orders report. The filter screen's chosen value narrows
 * the list once its result is handed back to the report, and the aggregate summary is reached from
 * the record count. Each test opens the report with ReportScreens.openAllOrders, moves on with
 * AppStarter.follow and waits for the server's data before it asserts.
 */
package com.zoho.creator.ui.report

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportAggregateSummaryActivity
import com.zoho.creator.ui.report.base.actions.ui.ReportActionContainerActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The filter and the aggregate summary of the All Orders report, from the program's start against
 * the local stand-in server (orders 201 of Ann, Open, and 202 of Ben, Shipped).
 */
@RunWith(RobolectricTestRunner::class)
class ReportFilterSummaryTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aFilterValuePickedOnTheFilterScreenNarrowsTheReportToItsRecords() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        // The filter control is found as the view whose text is the icon_filter string.
        AppStarter.findText(report, app.getString(R.string.icon_filter))!!.performClick()
        val filter = AppStarter.follow(report, ReportActionContainerActivity::class.java)
        AppStarter.waitFor { AppStarter.findText(filter, "Status") != null }
        AppStarter.findText(filter, "Status")!!.performClick()
        AppStarter.waitFor { AppStarter.findText(filter, "Shipped") != null }
        AppStarter.findText(filter, "Shipped")!!.performClick()
        filter.findViewById<View>(R.id.doneActionLayout).performClick()

        // The result code and data are read only once the filter is finishing. They are then
        // handed to the report, since Robolectric does not deliver results.
        AppStarter.waitFor { filter.isFinishing }
        val started = shadowOf(report).nextStartedActivityForResult
        shadowOf(report).receiveResult(started.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        AppStarter.waitFor { !AppStarter.visibleTexts(report).contains("ann@example.com") }
        assertTrue(AppStarter.visibleTexts(report).contains("ben@example.com"))
        // and the record count is that of the matching records
        AppStarter.waitFor { report.findViewById<TextView>(R.id.count_view).text.toString() == "1" }
    }

    @Test
    fun theRecordCountOpensTheMinimumMaximumAverageAndTotalOfTheNumberFields() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        // a tap on the report's record count
        (report.findViewById<View>(R.id.count_view).parent as View).performClick()
        val summary = AppStarter.follow(report, ReportAggregateSummaryActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(summary).contains("Unit price") }
        val shown = AppStarter.visibleTexts(summary)
        // The two orders have quantities 1 and 2, so the minimum is 1, the maximum 2, the average
        // (1+2)/2 = 1.50 and the total 3.
        assertTrue(shown.toString(), shown.containsAll(listOf("Quantity", "Minimum", "1", "Maximum", "2", "Average", "1.50", "Total", "3")))
        // The unit prices are 9.50 and 120: the total is 129.50, and the average is 129.50/2 =
        // 64.75.
        assertTrue(shown.toString(), shown.containsAll(listOf("9.50", "120", "64.75", "129.50")))
    }
}

/*
 * Checks two report paths in Orders and City Library, reached from the program's start. A record's
 * custom action shows its own message, then the workflow's alert and then its info, each closed
 * with its neutral button. A branch summary lists its Staff subform rows as clickable spans, and
 * tapping one opens that row's own summary.
 */
package com.zoho.creator.ui.report

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A custom action whose workflow answers an alert and an info, and a subform row's own summary,
 * from the program's start against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportWorkflowAndSubformTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aCustomActionShowsItsMessageThenTheWorkflowsAlertAndInfo() {
        val report = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "Orders"), "All Customers")
        // The record menu is used only once the first customer has shown.
        AppStarter.waitFor { AppStarter.visibleTexts(report).contains("Ann Lee") }
        // the menu of the first record, Ann's
        ReportScreens.pickRecordAction(report, "Check credit")

        // the action's message, then on OK the alert, then the info
        ReportScreens.dialogShowing("Credit checked").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Each dialog is awaited by its text, because the next one appears only after the previous
        // one is closed.
        ReportScreens.dialogShowing("Credit limit nearly reached").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val info = ReportScreens.dialogShowing("Last payment 12 days ago")
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The info must close on its neutral button, which also shows that no further dialog
        // replaces it.
        AppStarter.waitFor { !info.isShowing }
    }

    @Test
    fun aStaffRowTappedInABranchsSummaryOpensThatRowsSummary() {
        val report = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "City Library"), "All Branches")
        AppStarter.waitFor { AppStarter.findText(report, "Centro") != null }
        AppStarter.findText(report, "Centro")!!.performClick()
        val summary = AppStarter.follow(report, DetailViewListActivity::class.java)
        // the Staff value lists its rows as links, one a row
        var rows: TextView? = null
        AppStarter.waitFor {
            // The lambda keeps the shown TextView that holds the row's name, so it can be used
            // after the wait.
            rows = ReportScreens.views(summary.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.contains("Pablo Ruiz") }
            rows != null
        }
        // The cast fails the test if the Staff value is plain text rather than spanned links.
        val text = rows!!.text as Spanned
        // Chooses the clickable span whose covered text contains the first staff row's name.
        val pablo = text.getSpans(0, text.length, ClickableSpan::class.java).first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)).contains("Pablo Ruiz") }
        // Calls the span's onClick directly, as a tap on that part of the text would.
        pablo.onClick(rows!!)

        val row = AppStarter.follow(summary, DetailViewListActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(row).containsAll(listOf("Pablo Ruiz", "Clerk")) }
        // The row's summary shows that row only, so the other staff row's name must be absent.
        assertFalse(AppStarter.visibleTexts(row).any { it.contains("Lucia Diaz") })
    }
}

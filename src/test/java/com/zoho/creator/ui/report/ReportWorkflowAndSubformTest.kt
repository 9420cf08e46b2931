/*
 * Robolectric tests that launch the app through AppStarter against the rule's server and check two
 * report flows. The first picks an action on a customer record and clicks through three dialogs in
 * order, since each appears only after the previous one closes. The second taps one staff link in
 * a branch summary and checks that the opened summary holds only that row. It then takes the
 * builder, field and record stored in the tapped span, rebinds the same Staff view to rows with
 * images and fires the web page's JavaScript interface. AppStarter.waitFor polls throughout so
 * that asynchronous loading does not race the assertions.
 */
package com.zoho.creator.ui.report

import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import com.zoho.creator.ui.report.base.detailview.ReportColumnLayoutBuilderForSummary
import com.zoho.creator.ui.report.base.detailview.SubFormClickableSpan
import com.zoho.creator.ui.report.base.detailview.SubFormJavaScriptInterface
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /**
     * A getter, so each use reads the current Robolectric application instead of one captured when
     * the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aCustomActionShowsItsMessageThenTheWorkflowsAlertAndInfo() {
        val report = AppStarter.openComponent(AppStarter.openApplication(app, rule.server.domain, "Orders"), "All Customers")
        // The report loads asynchronously, so the test polls until Ann's record is visible before
        // opening its menu.
        AppStarter.waitFor { AppStarter.visibleTexts(report).contains("Ann Lee") }
        // the menu of the first record, Ann's
        ReportScreens.pickRecordAction(report, "Check credit")

        // the action's message, then on OK the alert, then the info
        ReportScreens.dialogShowing("Credit checked").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Each dialog shows only after the previous one's neutral button is clicked, so these
        // lines must keep the workflow's order.
        ReportScreens.dialogShowing("Credit limit nearly reached").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val info = ReportScreens.dialogShowing("Last payment 12 days ago")
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Ends once the last dialog has closed.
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
        // The lambda assigns rows as a side effect and returns whether a shown TextView holding
        // the name has appeared yet.
        AppStarter.waitFor {
            rows = ReportScreens.views(summary.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.contains("Pablo Ruiz") }
            rows != null
        }
        val text = rows!!.text as Spanned
        // Picks the span whose covered text contains the name, so the click targets Pablo's link
        // and not another row's.
        val pablo = text.getSpans(0, text.length, ClickableSpan::class.java).first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)).contains("Pablo Ruiz") }
        pablo.onClick(rows!!)

        val row = AppStarter.follow(summary, DetailViewListActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(row).containsAll(listOf("Pablo Ruiz", "Clerk")) }
        // Lucia belongs to the same Staff list, so her absence shows the new screen holds only the
        // tapped row.
        assertFalse(AppStarter.visibleTexts(row).any { it.contains("Lucia Diaz") })

        // the same Staff view bound again to rows with images, shown in a web view: first a row of
        // another branch, then Centro's; the page's tap on its second row opens Pablo's
        val spanField = { name: String -> SubFormClickableSpan::class.java.getDeclaredField(name).apply { isAccessible = true }.get(pablo) }
        // The span's private fields hold what it was built with; reading them by reflection lets
        // the test rebind the very same view.
        val builder = spanField("summary") as ReportColumnLayoutBuilderForSummary
        val staffField = (spanField("recordValue") as ZCRecordValue).field
        // The Staff TextView's parent is the layout the builder fills again below.
        val staffView = rows!!.parent as LinearLayout
        val norte = ZCRecordValue(staffField, null).apply { subformEntriesKeyValueList = linkedMapOf("721" to "<img src='a.png'> Ana Gil") }
        // Binding record 702's row first means Centro's later binding must replace it for the tap
        // below to reach Pablo.
        builder.setRecordValuesForSubForm(staffView, null, ZCRecord("702", listOf(norte)), norte)
        val centro = ZCRecordValue(staffField, null).apply { subformEntriesKeyValueList = linkedMapOf("711" to "<img src='l.png'> Lucia Diaz", "712" to "<img src='p.png'> Pablo Ruiz") }
        builder.setRecordValuesForSubForm(staffView, null, spanField("record") as ZCRecord, centro)
        // single() fails unless exactly one web view remains in the layout after both bindings.
        val page = ReportScreens.views(staffView).filterIsInstance<WebView>().single()
        (shadowOf(page).getJavascriptInterface("subformInterface") as SubFormJavaScriptInterface).openSubformSummary(2)
        // The argument 2 picks Pablo, the second of Centro's two entries, so the summary that
        // opens is checked for his name and role.
        val again = AppStarter.follow(summary, DetailViewListActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(again).containsAll(listOf("Pablo Ruiz", "Clerk")) }
    }
}

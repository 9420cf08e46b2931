package com.zoho.creator.ui.report

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.zoho.bookings.a.R
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.comments.RecordCommentsActivity
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A record's comments and a custom action of the All Orders report, from the program's start
 * against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportCommentsActionTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The summary of Ann's order, opened from the report. */
    private fun openSummary(report: Activity): Activity {
        AppStarter.findText(report, "ann@example.com")!!.performClick()
        return AppStarter.follow(report, DetailViewListActivity::class.java)
    }

    /** The summary's comments, opened from "Add a comment", with a comment typed in. */
    private fun typeComment(summary: Activity): Activity {
        AppStarter.waitFor { AppStarter.findText(summary, "Add a comment") != null }
        AppStarter.findText(summary, "Add a comment")!!.performClick()
        val comments = AppStarter.follow(summary, RecordCommentsActivity::class.java)
        val input = comments.findViewById<EditText>(R.id.comment_input_edittext)
        AppStarter.waitFor { input.isShown && input.width > 0 }
        input.setText("Wrap it as a gift")
        return comments
    }

    @Test
    fun aCommentAddedToARecordIsListedWhenItsCommentsOpenAgain() {
        val summary = openSummary(ReportScreens.openAllOrders(app, rule.server.domain))
        val comments = typeComment(summary)
        comments.findViewById<View>(R.id.add_comment_btn_container).performClick()
        AppStarter.waitFor { AppStarter.visibleTexts(comments).containsAll(listOf("1 Comment", "Wrap it as a gift")) }
        // and a reply to it
        AppStarter.findText(comments, "Reply")!!.performClick()
        comments.findViewById<EditText>(R.id.comment_input_edittext).setText("Blue paper please")
        comments.findViewById<View>(R.id.add_comment_btn_container).performClick()
        AppStarter.waitFor { AppStarter.visibleTexts(comments).containsAll(listOf("2 Comments", "Blue paper please")) }

        // back on the summary, which counts both, the comments open again from the server, counted alike
        comments.onBackPressed()
        val started = shadowOf(summary).nextStartedActivityForResult
        shadowOf(summary).receiveResult(started.intent, shadowOf(comments).resultCode, shadowOf(comments).resultIntent)
        AppStarter.waitFor { AppStarter.findText(summary, "2 Comments") != null }
        AppStarter.findText(summary, "2 Comments")!!.performClick()
        val again = AppStarter.follow(summary, RecordCommentsActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(again).containsAll(listOf("2 Comments", "Wrap it as a gift")) }
    }

    @Test
    fun aCommentTappedTwiceWhileItIsPostedIsAddedOnce() {
        val summary = openSummary(ReportScreens.openAllOrders(app, rule.server.domain))
        val comments = typeComment(summary)
        val input = comments.findViewById<EditText>(R.id.comment_input_edittext)
        val add = comments.findViewById<View>(R.id.add_comment_btn_container)
        add.performClick()
        add.performClick()
        AppStarter.waitFor { AppStarter.visibleTexts(comments).contains("Wrap it as a gift") && input.isEnabled }
        // a second post, had one started, has its answer by now
        runCatching { AppStarter.waitFor(3) { "2 Comments" in AppStarter.visibleTexts(comments) } }
        val texts = AppStarter.visibleTexts(comments)
        assertEquals(texts.toString(), 1, texts.count { it == "Wrap it as a gift" })
        assertTrue(texts.toString(), texts.contains("1 Comment"))
    }

    @Test
    fun aRecordsCustomActionChangesItAndTheReportShowsTheMessageAndTheChange() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain)
        // the menu of the first record, Ann's order
        ReportScreens.pickRecordAction(report, "Close order")

        ReportScreens.dialogShowing("Order closed").getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        val summary = openSummary(report)
        AppStarter.waitFor { AppStarter.visibleTexts(summary).contains("Closed") }
        // the report, fetched again after the action, still counts its records
        assertTrue(AppStarter.visibleTexts(summary).toString(), AppStarter.visibleTexts(summary).contains("1 of 2"))
    }
}

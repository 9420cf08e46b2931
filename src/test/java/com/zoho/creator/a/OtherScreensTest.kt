/*
 * Robolectric tests drive the app's screens against a local server that LocalServerRule runs for
 * each test, and setUp points the app at that server before anything starts. Each test signs in or
 * launches through AppStarter, then changes the server's state, mostly its outage text, so that
 * later loads fail with a known message. AppStarter.waitFor polls until views show or until files
 * appear under the app's zanalytics-service/feedback directory. Sent reports and feedback are
 * checked by reading those files rather than the screens.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import localserver.LocalCreatorServer
import network.LocalAnalyticsService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zennonix.Zennonix
import java.io.File

/**
 * The app's other screens from its start against the local stand-in server: the error screen of a
 * failing load, the error report sheet, feedback from the settings, and the update prompt of the app list.
 */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    /**
     * Supplies this test's server; tests set its outage text so that loads fail with that message,
     * and set it back to null so that they succeed.
     */
    @get:Rule
    val rule = LocalServerRule()

    /**
     * A getter, so each use reads the application Robolectric made for the running test rather
     * than one kept from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before any sign-in so AppStarter's screens reach this test's server; the refused
        // sign-in test points the app at a second server afterwards.
        AppStarter.pointAtServer(app, rule.server.domain)
    }

    @Test
    fun aLoadWhileTheServiceIsDownShowsItsErrorAndRetryLoadsOnceItAnswers() {
        val dashboard = AppStarter.signIn(app)
        // Set only after sign-in, so sign-in succeeds and only the notifications load fails.
        rule.server.outage = "The service is down for maintenance"
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Notification_Layout).performClick()
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.reloadPageRetryButton)?.isShown == true }
        assertTrue(AppStarter.visibleTexts(dashboard).contains("The service is down for maintenance"))
        val list = dashboard.findViewById<RecyclerView>(R.id.dashboard_options_custom_recyclerview)
        // A list with no adapter counts as zero items; the failed load must leave the list empty.
        assertEquals(0, list.adapter?.itemCount ?: 0)
        // Cleared before the retry so that the retried request succeeds.
        rule.server.outage = null
        dashboard.findViewById<View>(R.id.reloadPageRetryButton).performClick()
        // the server's notifications
        AppStarter.waitFor { (list.adapter?.itemCount ?: 0) > 0 && !dashboard.findViewById<View>(R.id.networkerrorlayout).isShown }
    }

    @Test
    fun anErrorTheServerReportsIsOfferedForReportingAndCancellingTheReportClosesTheApplicationsSplash() {
        val dashboard = AppStarter.signIn(app)
        // Called before the outage, so the report sheet's submission goes through the module bound
        // to this app.
        ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
        // Waits for the app list to show Orders first, so the list itself loaded before loads
        // start to fail.
        AppStarter.waitFor { AppStarter.findText(dashboard, "Orders") != null }
        rule.server.outage = "The service is down for maintenance"
        // the application's splash, opened from the app list, and the report sheet that its failed load offers
        fun openOrders(): Pair<Activity, Dialog> {
            AppStarter.findText(dashboard, "Orders")!!.performClick()
            val splash = AppStarter.follow(dashboard, ApplicationSplashScreen::class.java) as AppCompatActivity
            // A lambda that looks the fragment up again on each call, because the sheet's dialog
            // does not exist until the fragment is shown.
            val sheet = { (splash.supportFragmentManager.findFragmentByTag("ErrorReporting") as? DialogFragment)?.dialog }
            AppStarter.waitFor { sheet()?.findViewById<View>(R.id.error_submit_button)?.isShown == true }
            // Read again after the wait, so the !! runs only once the submit button is showing.
            return splash to sheet()!!
        }
        val (_, sheet) = openOrders()
        sheet.findViewById<View>(R.id.error_submit_button).performClick()
        val store = File(app.filesDir, "zanalytics-service/feedback")
        // listFiles returns null while the directory does not exist; with == true the wait keeps
        // polling instead of failing.
        AppStarter.waitFor { store.listFiles()?.any { it.readText().contains("The service is down for maintenance") } == true }
        // with the app's version, as About names it
        assertTrue(store.listFiles()!!.any { it.readText().contains("App Version: 1.1.6") })
        // The outage is still set, so opening Orders again fails again and offers a second sheet.
        val (splash, cancelled) = openOrders()
        cancelled.findViewById<View>(R.id.cancel_text_view).performClick()
        // Cancelling the sheet finishes its splash screen.
        AppStarter.waitFor { splash.isFinishing }
    }

    @Test
    fun aScreenMadeAgainUnderItsReportSheetOffersTheReportOnce() {
        val dashboard = AppStarter.signIn(app)
        ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
        AppStarter.waitFor { AppStarter.findText(dashboard, "Orders") != null }
        rule.server.outage = "The service is down for maintenance"
        AppStarter.findText(dashboard, "Orders")!!.performClick()
        // Built from the intent the dashboard started, which gives a controller that can recreate
        // the activity below.
        val splash = Robolectric.buildActivity(ApplicationSplashScreen::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        // Collects every sheet of this type, so a duplicate left over after recreation is visible.
        val sheets = { splash.get().supportFragmentManager.fragments.filterIsInstance<ErrorReportingBottomSheetFragment>() }
        // singleOrNull yields null for zero sheets or more than one, so the wait passes only with
        // exactly one showing.
        AppStarter.waitFor { sheets().singleOrNull()?.dialog?.findViewById<View>(R.id.error_submit_button)?.isShown == true }
        // turned: the sheet made again closes, and the load that fails again offers its own
        splash.recreate()
        AppStarter.waitFor { sheets().singleOrNull()?.dialog?.findViewById<View>(R.id.error_submit_button)?.isShown == true }
        // single throws if a second sheet appeared after the wait.
        sheets().single().dialog!!.findViewById<View>(R.id.error_submit_button).performClick()
        val store = File(app.filesDir, "zanalytics-service/feedback")
        AppStarter.waitFor { store.listFiles()?.any { it.readText().contains("The service is down for maintenance") } == true }
    }

    @Test
    fun feedbackSentFromTheSettingsReachesTheFeedbackService() {
        val dashboard = AppStarter.signIn(app)
        // the feedback module keeps the service of the first app of this JVM; point it at this one
        ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Settings_Layout).performClick()
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.setting_screen_feedback_layout)?.isShown == true }
        dashboard.findViewById<View>(R.id.setting_screen_feedback_layout).performClick()
        // Returns the FeedbackActivity that the settings row started.
        val feedback = AppStarter.follow(dashboard, FeedbackActivity::class.java)
        feedback.findViewById<EditText>(R.id.title_edittext).setText("Totals")
        feedback.findViewById<EditText>(R.id.message_edittext).setText("Totals look wrong")
        // Triggers the done action as a menu selection, which sends the feedback.
        shadowOf(feedback).clickMenuItem(R.id.action_done)
        // kept by the service until the send worker delivers it, then received
        val store = File(app.filesDir, "zanalytics-service/feedback")
        AppStarter.waitFor { store.listFiles()?.any { it.readText().contains("Totals look wrong") } == true }
    }

    @Test
    fun aRefusedSignInOffersFeedbackThatCarriesItsError() {
        // an accounts server that does not know the app's user refuses its sign-in
        val data = JSONObject(File("stubs/server/data/workspace.json").readText()).put("users", JSONArray())
        val dataFile = File(app.cacheDir, "no-users.json").apply { writeText(data.toString()) }
        // Port 0 lets the server pick a free port; its domain is read back from it.
        val accounts = LocalCreatorServer(0, dataFile.toPath()).start()
        try {
            // Overrides the server set in setUp, so sign-in goes to the server without users.
            AppStarter.pointAtServer(app, accounts.domain)
            ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
            val splash = AppStarter.launch(app)
            val button = splash.findViewById<View>(R.id.signin_zoho_btn)
            // The button may be shown before it is enabled; clicking earlier could be ignored.
            AppStarter.waitFor { button.isShown && button.isEnabled }
            button.performClick()
            // The offer's text tells the feedback dialog apart from any other alert.
            val offer = app.getString(R.string.accounts_feedback)
            var dialog: AlertDialog? = null
            AppStarter.waitFor {
                // Rechecks the latest dialog on each poll and keeps it only while it is showing.
                dialog = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                // a device that looks rooted is warned first; go on as a user does
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.takeIf { it.text != offer }?.performClick()
                // The wait ends only when the showing dialog's positive button carries the offer.
                dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == offer
            }
            dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val feedback = AppStarter.follow(splash, FeedbackActivity::class.java)
            val title = feedback.findViewById<EditText>(R.id.title_edittext)
            // The title is filled in with the error code, and the next check requires it to be
            // locked.
            assertEquals("Sign-in failed (no_user)", title.text.toString())
            assertFalse(title.isEnabled)
            feedback.findViewById<EditText>(R.id.email_edittext).setText("ann@example.com")
            feedback.findViewById<EditText>(R.id.message_edittext).setText("The sign-in fails")
            shadowOf(feedback).clickMenuItem(R.id.action_done)
            val store = File(app.filesDir, "zanalytics-service/feedback")
            AppStarter.waitFor {
                store.listFiles()?.any {
                    val sent = it.readText()
                    // All three strings must be in the same stored file.
                    sent.contains("The sign-in fails") && sent.contains("ann@example.com") && sent.contains("Sign-in error: INVALID_TOKEN (no_user)")
                } == true
            }
        } finally {
            // In finally, so the second server stops even when an assertion fails.
            accounts.stop()
        }
    }

    @Test
    fun aNewerVersionOnTheUpdateServiceIsOfferedOverTheAppList() {
        // Through the package manager's shadow, the installed version becomes 1.0, older than the
        // 2.0 published below.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        // Replaced before sign-in, so the update check during the list's refresh reads this
        // published answer.
        Zennonix.services = LocalAnalyticsService().apply {
            publishUpdates(JSONObject().put("appupdate", JSONObject().put("latestversion", "2.0").put("releasenotes", "Faster reports")))
        }
        AppStarter.signIn(app)
        // shown when the list's refresh ends, beside the loader of its last fetch
        var prompt: AlertDialog? = null
        // Only showing AlertDialogs count, the latest one winning, so the list's loader dialog is
        // passed over.
        AppStarter.waitFor { prompt = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }; prompt != null }
        // The prompt's message shows the release notes of the newer version.
        assertEquals("Faster reports", prompt!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}

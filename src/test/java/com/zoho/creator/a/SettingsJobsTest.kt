/*
 * Covers jobs reached from the settings tab of the app list. openSetting signs in, answers the
 * consent dialog, opens the tab, taps one row and follows the SettingsActivity that the row
 * starts. It also stores the dashboard in a field that later steps reuse. Results are read back
 * from platform and server state: dynamic shortcuts from ShortcutManager, the PIN screen raised by
 * activity lifecycle calls, approval details fetched through ZOHOCreator, and privacy switches
 * read again from a fresh screen. The approvals test opens an application directly and uses a
 * screen 1200dp tall.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.runBlocking
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Jobs reached from the app list's settings tab, from the program's start against the local
 * stand-in server: a launcher shortcut to a chosen component, the app lock, and approvals.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    /**
     * JUnit runs the rule around each test, and its server domain is also used to build the
     * expected shortcut link.
     */
    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Points sign-in and all loads at this test's server before any screen opens.
        AppStarter.pointAtServer(app, rule.server.domain)
    }

    /**
     * Only openSetting sets this field, so a test must call it first before touching the
     * dashboard, or lateinit throws.
     */
    private lateinit var dashboard: Activity

    /**
     * Signs in (answering the consent dialog with [consent]), opens the settings tab and taps its
     * row [row]: the screen the row starts.
     */
    private fun openSetting(row: Int, consent: Int = DialogInterface.BUTTON_POSITIVE): Activity {
        // The default answer is the positive button; the privacy test passes the negative one
        // instead.
        dashboard = AppStarter.signIn(app, consent)
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Settings_Layout).performClick()
        // The tapped row differs per test, and it must be shown on the settings tab before it can
        // be clicked.
        AppStarter.waitFor { dashboard.findViewById<View>(row)?.isShown == true }
        dashboard.findViewById<View>(row).performClick()
        return AppStarter.follow(dashboard, SettingsActivity::class.java)
    }

    @Test
    fun aComponentChosenForAShortcutGetsALauncherShortcutWithItsLink() {
        val shortcuts = openSetting(R.id.setting_screen_shortcuts_layout)
        shortcuts.findViewById<View>(R.id.shortcuts_screen_first_action_layout).performClick()
        // The first shortcut row opens another SettingsActivity that lists actions. The first row
        // of that list opens the component chooser.
        val actions = AppStarter.follow(shortcuts, SettingsActivity::class.java)
        actions.findViewById<View>(R.id.shortcuts_screen_first_action_layout).performClick()
        val choose = AppStarter.follow(actions, ShortcutSettingsActivity::class.java)
        val list = choose.findViewById<ListView>(R.id.mark_Favorite_Components_ListView)
        AppStarter.waitFor { AppStarter.findText(choose, "All Orders") != null }
        // The component is chosen by its link name rather than by its label, and first() throws if
        // no item matches.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ZCComponent).componentLinkName == "All_Orders" }
        list.performItemClick(list.getChildAt(position), position, 0)
        val done = choose.findViewById<View>(R.id.doneActionLayout)
        // The done action becomes usable only after a component is selected.
        AppStarter.waitFor { done.isShown && done.isEnabled }
        // the app list added shortcuts to the components that earlier tests of this JVM opened
        app.getSystemService(ShortcutManager::class.java).removeAllDynamicShortcuts()
        done.performClick()
        // single() fails unless exactly one dynamic shortcut exists, which is why the earlier
        // shortcuts were removed.
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single()
        assertEquals("All Orders", shortcut.shortLabel)
        // The link is the private scheme, then the server domain, then the application path with
        // the report's link name after "#Report:".
        assertEquals(app.getString(R.string.deeplinking_private_url_scheme) + rule.server.domain + "/demo/orders/#Report:All_Orders",
            shortcut.intent!!.dataString)
    }

    @Test
    fun aPasscodeSetFromTheSettingsIsAskedForWhenTheAppReturns() {
        val settings = openSetting(R.id.settings_screen_passcode_layout)
        settings.findViewById<View>(R.id.enable_pin_layout).performClick()
        val set = AppStarter.follow(settings, CustomPinActivity::class.java) as CustomPinActivity
        // The same code is entered twice, once as the first entry and once as its confirmation.
        set.onPinCodeEntered("1234")
        set.onPinCodeEntered("1234")
        // Robolectric does not deliver activity results by itself, so the PIN screen's result is
        // handed to settings and the toggle can turn on.
        shadowOf(settings).receiveResult(set.intent, shadowOf(set).resultCode, shadowOf(set).resultIntent)
        assertTrue(settings.findViewById<SwitchCompat>(R.id.enable_applock_toggle_button).isChecked)
        // the app goes to the background, then the settings come back to the front
        val lifecycle = ShadowInstrumentation.getInstrumentation()
        // Stopping all three screens puts the app in the background. Starting settings again
        // brings it back, and that return raises the PIN screen.
        for (screen in listOf(set, settings, dashboard)) lifecycle.callActivityOnStop(screen)
        lifecycle.callActivityOnStart(settings)
        val pin = AppStarter.follow(settings, CustomPinActivity::class.java) as CustomPinActivity
        pin.onPinCodeEntered("4321")
        // A wrong code shows the wrong-passcode toast and leaves the screen open.
        assertEquals(pin.getString(R.string.passcode_message_wrongpasscode), ShadowToast.getTextOfLatestToast())
        assertFalse(pin.isFinishing)
        pin.onPinCodeEntered("1234")
        // Only the code set earlier finishes the PIN screen.
        assertTrue(pin.isFinishing)
    }

    @Test
    fun thePinRowIsEmptiedAfterTheFirstEntryAndAfterAWrongPasscode() {
        val settings = openSetting(R.id.settings_screen_passcode_layout)
        settings.findViewById<View>(R.id.enable_pin_layout).performClick()
        val pin = AppStarter.follow(settings, CustomPinActivity::class.java)
        // Digits go into this field one character at a time, so each change reaches the row of
        // entered digits.
        val field = pin.findViewById<EditText>(android.R.id.edit)
        val row = pin.findViewById<CustomPasscodeEntryView>(R.id.passcode_entry_view)
        val type = { digits: String -> digits.forEach { field.append(it.toString()) } }
        type("1234")
        // After four digits the first entry is complete, and the row is cleared for the
        // confirmation.
        assertEquals(0, row.childCount)
        // These digits differ from the first entry, so they count as a wrong passcode.
        type("4321")
        assertEquals(pin.getString(R.string.passcode_message_wrongpasscode), ShadowToast.getTextOfLatestToast())
        assertEquals(0, row.childCount)
        // the next digit shows as typed
        type("5")
        // After the clear, a new digit appears as the first child of the row.
        assertEquals("5", (row.getChildAt(0) as TextView).text.toString())
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun aPendingApprovalOpensWithItsRecordIsApprovedOnTheServerAndShowsItInItsHistory() {
        val dashboard = AppStarter.signIn(app)
        AppStarter.waitFor { AppStarter.findText(dashboard, "Orders") != null }
        AppStarter.findText(dashboard, "Orders")!!.performClick()
        // Tapping an application opens its splash screen, which then opens the sections screen, so
        // two activities are followed.
        val sections = AppStarter.follow(AppStarter.follow(dashboard, ApplicationSplashScreen::class.java), ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.findText(sections, "Pending") != null }
        AppStarter.findText(sections, "Pending")!!.performClick()
        val tasks = AppStarter.follow(sections, ApprovalTasksActivity::class.java) as ApprovalTasksActivity
        val list = tasks.findViewById<ListView>(R.id.listview)
        // The wait needs more than one row in the list of tasks.
        AppStarter.waitFor { list.adapter != null && list.adapter.count > 1 }
        (tasks.supportFragmentManager.findFragmentById(R.id.fragment_place) as ApprovalTasksListFragment).listViewOnItemClick(list, null, 0, 0, 0)
        val summary = AppStarter.follow(tasks, ApprovalSummaryActivity::class.java)
        // The first row belongs to record 202, and the summary receives it as an intent extra.
        assertEquals("202", summary.intent.getStringExtra("approval_recordId"))
        // Review can be tapped only after the summary has loaded and enabled it.
        AppStarter.waitFor { summary.findViewById<View>(R.id.action_review)?.let { it.isShown && it.isEnabled } == true }
        // the summary shows the record's fields with their values
        val record = AppStarter.visibleTexts(summary)
        // On screen each value follows its label directly, so the two texts after the label are
        // compared.
        assertEquals(listOf("Contact email", "ben@example.com"), record.subList(record.indexOf("Contact email"), record.indexOf("Contact email") + 2))
        summary.findViewById<View>(R.id.action_review).performClick()
        AppStarter.waitFor { summary.findViewById<View>(R.id.action_approve_recall)?.isShown == true }
        summary.findViewById<View>(R.id.action_approve_recall).performClick()
        // Opening "Orders" made it the current application, which the server query below needs.
        val orders = ZOHOCreator.currentApplication!!
        // The approval is checked on the server itself: details of record 202 for approval ap1 are
        // fetched until they report it finished, with runBlocking around the suspend call.
        AppStarter.waitFor { runBlocking { ZOHOCreator.getApprovalDetails(orders, "202", "ap1", null) }.isApprovalFinished }
        // back on the summary, loaded again: the approval is in its history, below the record
        AppStarter.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The list is looked up again on every call because the summary loads again after the
        // approval.
        val history = { summary.findViewById<ListView>(R.id.approvalHistoryListView) }
        AppStarter.waitFor { history().adapter != null && history().count > 2 }
        // Selecting the last row scrolls the history so the approval entry is laid out and its
        // text becomes visible.
        history().setSelection(history().count - 1)
        AppStarter.waitFor { AppStarter.visibleTexts(summary).contains("Approved - Demo User") }
    }

    @Test
    fun theAboutRowOpensTheAboutScreen() {
        val about = openSetting(R.id.setting_screen_about_layout)
        // The expected text is the version label and the version name, separated by a space.
        assertEquals(about.getString(R.string.aboutscreen_message_version) + " 1.1.6",
            about.findViewById<TextView>(R.id.app_about_screen_version_name_TextView).text.toString())
        assertTrue(about.findViewById<View>(R.id.app_about_screen_app_name_TextView).isShown)
    }

    @Test
    fun theConsentDialogsChoiceShowsInThePrivacySettingsWhereAChangedSwitchIsKept() {
        // "Share anonymously"
        val privacy = openSetting(R.id.settings_screen_privacy_settings_layout, DialogInterface.BUTTON_NEGATIVE)
        // Even after the negative consent answer, both usage and crash reporting are switched on,
        // together with anonymous sending.
        val usage = privacy.findViewById<SwitchCompat>(R.id.analytics_Usage_Stats_CheckBox)
        assertTrue(usage.isChecked && privacy.findViewById<SwitchCompat>(R.id.analytics_Crash_Reports_CheckBox).isChecked)
        assertTrue(privacy.findViewById<CheckBox>(R.id.analytics_Send_Anonymously_CheckBox).isChecked)
        // Tapping the option layout toggles the usage switch.
        privacy.findViewById<View>(R.id.analytics_Usage_Stats_OptionLayout).performClick()
        // Finishing the screen returns to the dashboard, whose privacy row then opens a new screen
        // that must read the kept settings.
        privacy.finish()
        dashboard.findViewById<View>(R.id.settings_screen_privacy_settings_layout).performClick()
        val again = AppStarter.follow(dashboard, SettingsActivity::class.java)
        // Only the usage switch was changed, so the crash switch stays on.
        assertFalse(again.findViewById<SwitchCompat>(R.id.analytics_Usage_Stats_CheckBox).isChecked)
        assertTrue(again.findViewById<SwitchCompat>(R.id.analytics_Crash_Reports_CheckBox).isChecked)
    }
}

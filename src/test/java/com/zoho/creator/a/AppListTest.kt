package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.bookings.a.R
import com.zoho.creator.framework.LocalServerRule
import localserver.LocalCreatorServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The app list and its tabs from the program's start, against the local stand-in server: search,
 * the workspace filter, settings and sign-out.
 */
@RunWith(RobolectricTestRunner::class)
class AppListTest {

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppStarter.pointAtServer(app, rule.server.domain)
    }

    private fun appList() = AppStarter.signIn(app).also { dashboard ->
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Orders") }
    }

    /** The app list, then its settings tab. */
    private fun settingsTab() = appList().also { dashboard ->
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Settings_Layout)
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.setting_screen_signout_layout)?.isShown == true }
    }

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun apps(dashboard: Activity) =
        AppStarter.visibleTexts(dashboard).filter { it in listOf("Orders", "Tasks", "Feedback", "Inventory") }

    @Test
    fun searchNarrowsTheListToTheMatchingApplications() {
        val dashboard = appList()
        dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.findItem(R.id.action_search).actionView!!.performClick()
        dashboard.findViewById<EditText>(R.id.custom_Search_Layout_Search_EditText).setText("TAS")
        AppStarter.waitFor { apps(dashboard) == listOf("Tasks") }
    }

    @Test
    fun aChangedSettingIsKeptWhenTheSettingsOpenAgain() {
        val dashboard = settingsTab()
        tap(dashboard, R.id.setting_screen_app_theme_config_layout)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(choices.getChildAt(2), 2, 2)
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Applications_Layout)
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Settings_Layout)
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains(app.getString(R.string.ui_label_disable)) }
        assertEquals(2, MobileUtilNew.getDarkModePreference(app))
    }

    @Test
    fun signOutFromSettingsReturnsToTheSplashSignedOut() {
        val dashboard = settingsTab()
        tap(dashboard, R.id.setting_screen_signout_layout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.follow(dashboard, SplashScreen::class.java)
        assertFalse(IAMOAuth2SDK.getInstance(app).isUserSignedIn)
    }

    @Test
    fun anUnauthorizedAnswerSignsOut() {
        val dashboard = appList()
        // the server starts again on its port and knows no session: the next call is answered 401
        val port = rule.server.port
        rule.server.stop()
        rule.server = LocalCreatorServer(port).start()
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Notification_Layout)
        AppStarter.follow(dashboard, SplashScreen::class.java)
        assertFalse(IAMOAuth2SDK.getInstance(app).isUserSignedIn)
    }
}

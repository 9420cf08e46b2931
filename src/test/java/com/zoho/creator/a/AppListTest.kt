/*
 * Tests the app list under Robolectric with LocalServerRule's server, each test starting from the
 * launcher through AppStarter.signIn. The tests cover the refreshing label and a refresh cut off
 * by leaving, search, the workspace filter, and a favourite added, opened and swiped away. They
 * also cover the recent tab, a kept settings choice, sign-out, and a 401 answer that signs out.
 * setUp must point configuration and the sign-in library at the rule's server before any test
 * signs in. Child screens such as the filter and favourites pickers are built on their own, so
 * their results reach the dashboard only through receiveResult.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDK
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomItemTouchHelperCallback
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.ui.report.base.ReportActivity
import localserver.LocalCreatorServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The app list and its tabs from the program's start, against the local stand-in server: search,
 * the workspace filter, favourites, recently visited components, settings and sign-out.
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

    /**
     * The list counts as loaded once the server's Orders application is shown.
     */
    private fun appList() = AppStarter.signIn(app).also { dashboard ->
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains("Orders") }
    }

    /** The app list, then its settings tab. */
    private fun settingsTab() = appList().also { dashboard ->
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Settings_Layout)
        // The sign-out row being shown marks the settings tab as laid out.
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.setting_screen_signout_layout)?.isShown == true }
    }

    private fun tap(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Keeps only the four known application names, in screen order, so comparing with a list
     * checks both which applications are shown and their order.
     */
    private fun apps(dashboard: Activity) =
        AppStarter.visibleTexts(dashboard).filter { it in listOf("Orders", "Tasks", "Feedback", "Inventory") }

    @Test
    fun anAppListLeftWhileRefreshingIsRefreshedAtTheNextStart() {
        // With refreshed false, the test gets the dashboard while its background refresh is still
        // running.
        val dashboard = AppStarter.signIn(app, refreshed = false)
        val refreshing = dashboard.findViewById<TextView>(R.id.dashboard_loading_textview)
        AppStarter.waitFor { refreshing.isShown && refreshing.text.isNotEmpty() }
        // the line's own dots, up to three
        assertTrue(refreshing.text.toString(), Regex("Refreshing\\.{0,3}").matches(refreshing.text))
        // Back leaves the app while the list refreshes; the refresh ends with no list to show it
        dashboard.onBackPressed()
        // Back alone does not finish the lifecycle here, so pause, stop and destroy are driven by
        // hand while the refresh is still going.
        val lifecycle = ShadowInstrumentation.getInstrumentation()
        lifecycle.callActivityOnPause(dashboard)
        lifecycle.callActivityOnStop(dashboard)
        lifecycle.callActivityOnDestroy(dashboard)
        // The static flag clears when the refresh ends, even with no screen left to show it.
        AppStarter.waitFor { !CreatorDashboardFragment.isBackgroundAppRefreshRunning }
        // the next start shows the kept list, then the server's
        rule.server.renameApplication("orders", "Sales Orders")
        // The user is still signed in, so the launcher goes straight on to the dashboard.
        val again = AppStarter.follow(AppStarter.launch(app), ZohoCreatorDashBoardActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(again).contains("Sales Orders") }
    }

    @Test
    fun searchNarrowsTheListToTheMatchingApplications() {
        val dashboard = appList()
        dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.findItem(R.id.action_search).actionView!!.performClick()
        // Typing "TAS" leaves only Tasks, so the match ignores case.
        dashboard.findViewById<EditText>(R.id.custom_Search_Layout_Search_EditText).setText("TAS")
        AppStarter.waitFor { apps(dashboard) == listOf("Tasks") }
    }

    @Test
    fun theChosenWorkspaceNarrowsTheListToItsApplications() {
        val dashboard = appList()
        chooseWorkspace(dashboard, "team")
        AppStarter.waitFor { apps(dashboard) == listOf("Inventory") }
        // the user's own workspace again: its applications come back
        chooseWorkspace(dashboard, "demo")
        AppStarter.waitFor { apps(dashboard).toSet() == setOf("Orders", "Tasks", "Feedback") }
    }

    /** Chooses the workspace [name] on the app list's filter screen, which hands the choice back. */
    private fun chooseWorkspace(dashboard: Activity, name: String) {
        dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.findItem(R.id.action_filter).actionView!!.performClick()
        // The filter action opens DashboardOptionsActivity, where the workspaces are listed.
        val filter = AppStarter.follow(dashboard, DashboardOptionsActivity::class.java)
        AppStarter.waitFor { AppStarter.findText(filter, name) != null }
        AppStarter.findText(filter, name)!!.performClick()
        // The filter's result code and intent are handed to the dashboard as its onActivityResult.
        shadowOf(dashboard).receiveResult(filter.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
    }

    @Test
    fun aComponentTickedInAddFavoritesIsListedInTheFavoritesTabOpensFromThereAndASwipeRemovesIt() {
        val dashboard = appList()
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Favorites_Layout)
        // The menu is read again on every call because the add action may be absent or disabled
        // until the tab has loaded.
        val add = { dashboard.findViewById<Toolbar>(R.id.activityToolBar).menu.findItem(R.id.action_add)?.actionView }
        AppStarter.waitFor { add()?.isEnabled == true }
        add()!!.performClick()
        val mark = AppStarter.follow(dashboard, MarkFavoritesActivity::class.java)
        val components = mark.findViewById<ListView>(R.id.mark_Favorite_Components_ListView)
        AppStarter.waitFor { AppStarter.findText(mark, "All Orders") != null }
        // Finds the row whose adapter item equals the component's name.
        val position = (0 until components.count).first { components.getItemAtPosition(it) == "All Orders" }
        components.performItemClick(components.getChildAt(position), position, position.toLong())
        // The ticked component comes back to the dashboard through the picker's result.
        shadowOf(dashboard).receiveResult(mark.intent, shadowOf(mark).resultCode, shadowOf(mark).resultIntent)
        val noFavorites = app.getString(R.string.favouritescreen_label_nofavorites)
        // The favourite row shows both the component and its application.
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).containsAll(listOf("All Orders", "Orders")) }
        assertFalse(AppStarter.visibleTexts(dashboard).contains(noFavorites))

        val list = dashboard.findViewById<CustomRecyclerView>(R.id.dashboard_options_custom_recyclerview)
        // Position 0 holds the only favourite.
        val row = list.findViewHolderForAdapterPosition(0) as CustomBaseViewHolder
        row.itemView.performClick()
        val report = AppStarter.follow(dashboard, ReportActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(report).contains("ann@example.com") }

        // Calling onSwiped directly opens the row's swipe menu, and the first button of its right
        // menu removes the favourite.
        CustomItemTouchHelperCallback(list).onSwiped(row, ItemTouchHelper.LEFT)
        row.mSwipeMenuLayout!!.mRightMenuLayout!!.getChildAt(0).performClick()
        AppStarter.waitFor { AppStarter.visibleTexts(dashboard).contains(noFavorites) }
        // The favourite is also gone from the database, not only from the screen.
        assertEquals(0, ZOHOCreator.recordDBHelper!!.getFavoriteComponentsList()!!.size)
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun aVisitedReportIsListedUnderRecentWithItsApplicationAndOpensAgain() {
        val dashboard = appList()
        AppStarter.findText(dashboard, "Orders")!!.performClick()
        // An application opens through its own splash screen before its sections.
        val sections = AppStarter.follow(AppStarter.follow(dashboard, ApplicationSplashScreen::class.java), ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { AppStarter.findText(sections, "All Orders") != null }
        AppStarter.findText(sections, "All Orders")!!.performClick()
        // Opening the report records the visit; the report screen itself is not used further.
        AppStarter.follow(sections, ReportActivity::class.java)
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Recently_Visited_Layout)
        AppStarter.waitFor { AppStarter.findText(dashboard, "All Orders") != null }
        val shown = AppStarter.visibleTexts(dashboard)
        assertTrue(shown.containsAll(listOf(app.getString(R.string.creatordashboard_label_recentlyvisited), app.getString(R.string.recordlisting_customsearch_label_today))))
        // the component, its application below it, and the time of the visit
        val row = shown.indexOf("All Orders")
        // This relies on visibleTexts keeping layout order: the application name comes right after
        // the component, then the visit time.
        assertEquals("Orders", shown[row + 1])
        // The time is given as hours and minutes with AM or PM, for example "09:05 PM".
        assertTrue(shown[row + 2], shown[row + 2].matches(Regex("\\d{2}:\\d{2} [AP]M")))
        AppStarter.findText(dashboard, "All Orders")!!.performClick()
        val report = AppStarter.follow(dashboard, ReportActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(report).containsAll(listOf("ann@example.com", "ben@example.com")) }
    }

    @Test
    fun aChangedSettingIsKeptWhenTheSettingsOpenAgain() {
        val dashboard = settingsTab()
        tap(dashboard, R.id.setting_screen_app_theme_config_layout)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Picks the third choice; index 2 is then what the dark mode preference holds.
        choices.performItemClick(choices.getChildAt(2), 2, 2)
        // Leaving the tab and coming back makes settings read the stored choice again.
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
        // The notification tab makes a server call, which is the one answered 401.
        tap(dashboard, R.id.activity_Dashboard_Bottom_Bar_Notification_Layout)
        AppStarter.follow(dashboard, SplashScreen::class.java)
        assertFalse(IAMOAuth2SDK.getInstance(app).isUserSignedIn)
    }
}

/*
 * Checks that the All Orders report, once saved offline from its overflow menu, opens again with
 * no network and no server. saveOffline walks from the section list to the report and picks
 * "Offline" from the menu popup. It then builds and runs the started download service under
 * Robolectric and waits for the notification saying the report is available offline. Each test
 * then cuts the network and stops the server, closes the online report, and reopens the report
 * either from the section list or from the notification's content intent. The @After step deletes
 * the saved view, so the next test starts with no offline copy.
 */
package com.zoho.creator.ui.report

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.zoho.bookings.a.R
import com.zoho.creator.a.AppStarter
import com.zoho.creator.a.OfflineComponentSyncingService
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * "Save offline" from the report's menu, from the program's start: the All Orders report of the
 * local stand-in server's Orders application is kept offline, then opens from the section list
 * with no network, with its records and a record's summary.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ReportSaveOfflineTest {

    /**
     * A fresh rule for each test; its server supplies the domain the app signs in to, and
     * goOffline stops it.
     */
    @get:Rule
    val rule = LocalServerRule()

    /**
     * This is a getter, so each read returns the application Robolectric built for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * This runs after every test, passed or failed, and rebuilds the saved report's component from
     * the same application, type, display name and link name.
     */
    @After
    fun removeOfflineReport() {
        // the app's database outlives this test in the JVM
        ZCOfflineUtil.removeSavedZCView(ZCComponent(ReportScreens.orders, ZCComponentType.REPORT, "All Orders", "All_Orders", 2))
        // Drops the record database helper held on the shared ZOHOCreator object, so the next test
        // in this JVM does not pick up this test's instance.
        ZOHOCreator.recordDBHelper = null
    }

    /** All Orders saved offline from its menu, with the notification that it is available offline; its sections and report stay open. */
    private fun saveOffline(): Triple<Activity, Activity, Notification> {
        val sections = AppStarter.openApplication(app, rule.server.domain, "Orders")
        val report = AppStarter.openComponent(sections, "All Orders")
        // The menu is used only after the first record has appeared, so the report it acts on has
        // loaded.
        AppStarter.waitFor { AppStarter.visibleTexts(report).contains("ann@example.com") }
        // the menu's more icon lists the report's offline action
        ReportScreens.views(report.window.decorView).filterIsInstance<Toolbar>().single().menu.getItem(1).actionView!!.performClick()
        // latestPopupWindow is the popup the click above opened; single() fails the test if it
        // holds no list or more than one.
        val actions = ReportScreens.views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().single()
        // The action is found by its label rather than its position; first() throws and fails the
        // test if no entry reads "Offline".
        val offline = (0 until actions.adapter.count).first { actions.adapter.getItem(it) == "Offline" }
        // Taps the row at that index, passing the index as both the position and the id.
        actions.performItemClick(actions.adapter.getView(offline, null, actions), offline, offline.toLong())
        // the download service it starts, run as Android runs it, tells when the report is available offline
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("ZC_COMPONENT") }
        // The intent used is the first started service that carries the ZC_COMPONENT extra, so any
        // other service started along the way is skipped.
        val download = Robolectric.buildService(OfflineComponentSyncingService::class.java, started)
        // Hands the service's own binder to any bindService call for this component, because
        // Robolectric does not bind services by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OfflineComponentSyncingService::class.java), download.get().onBind(null))
        // Runs onCreate and then onStartCommand (flags 0, startId 1) on the service, after the
        // binding above is in place.
        download.create().startCommand(0, 1)
        // The shadow notification manager keeps every posted notification, so the wait below can
        // search them all.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The expected text is read from the app's string resource, so the check follows whatever
        // wording the app uses.
        val available = app.getString(R.string.offlinesetup_download_notification_available_report)
        // The download finishes in the background, so the test polls until some notification's
        // EXTRA_TEXT equals that string.
        AppStarter.waitFor { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == available } }
        // Returns the sections and report screens, both still open, together with the matching
        // notification.
        return Triple(sections, report, notifications.allNotifications.first { it.extras.getCharSequence(Notification.EXTRA_TEXT) == available })
    }

    /** No network, nor server. */
    private fun goOffline() {
        // Network is cut before the server stops, so any request fails rather than reaching a live
        // server.
        LocalServerRule.goOffline()
        rule.server.stop()
    }

    @Test
    fun reportSavedOfflineOpensWithItsRecordsWithNoNetwork() {
        val (sections, report) = saveOffline()
        // no network, nor server: the report opens again from the section list with its records in order, each
        // customer (a lookup) by the name it shows online, and their count
        goOffline()
        // Closing the online report makes the checks below read a report screen built with no
        // server.
        report.finish()
        val again = AppStarter.openComponent(sections, "All Orders")
        // Waits for the second record's email, so both records have loaded before the order is
        // checked.
        AppStarter.waitFor { AppStarter.visibleTexts(again).contains("ben@example.com") }
        // Filtering on the email domain keeps only the record rows; list equality checks that the
        // first customer's order comes before the second's.
        assertEquals(listOf("ann@example.com", "ben@example.com"), AppStarter.visibleTexts(again).filter { it.endsWith("@example.com") })
        AppStarter.waitFor { AppStarter.visibleTexts(again).containsAll(listOf("Ann Lee", "Ben Ode", "2")) }
        // Tapping a record starts its summary screen, which follow() then takes and builds.
        AppStarter.findText(again, "ann@example.com")!!.performClick()
        val summary = AppStarter.follow(again, DetailViewListActivity::class.java)
        // The summary must show the field label, the email, the amount and the looked-up customer
        // name, all read with no server.
        AppStarter.waitFor { AppStarter.visibleTexts(summary).containsAll(listOf("Contact email", "ann@example.com", "9.50", "Ann Lee")) }
    }

    @Test
    fun theNotificationThatTheReportIsAvailableOfflineOpensItsOfflineCopy() {
        // The third element of the Triple is the "available offline" notification.
        val (_, report, available) = saveOffline()
        goOffline()
        report.finish()
        // the notification's tap opens the report as kept offline, with its records
        val intent = shadowOf(available.contentIntent).savedIntent
        // The notification's saved intent must target ReportActivity before it is launched by
        // hand.
        assertEquals(ReportActivity::class.java.name, intent.component!!.className)
        // Launching with the exact saved intent stands in for a tap on the notification; setup()
        // takes the screen through create, start and resume.
        val opened = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        AppStarter.waitFor { AppStarter.visibleTexts(opened).containsAll(listOf("All Orders", "ann@example.com", "ben@example.com")) }
    }
}

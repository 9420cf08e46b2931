/*
 * Runs three background jobs of the app under Robolectric with LocalServerRule's server. A push
 * message is handled by the messaging service, a view link is opened by the splash screen, and a
 * connectivity broadcast arrives while an unsynced offline entry waits. Before each test, startApp
 * marks the app as started, sets the memory flag, installs inert helpers for the project and
 * report UI modules, and goes online. After each test, leaveApp clears the static current
 * application and component so the next test does not inherit them.
 */
package com.zoho.creator.a

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.zoho.creator.framework.LocalServerRule
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.LoadWebViewActivityTest
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's other jobs run from their screens against the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun startApp() {
        ZCBaseUtil.setAppStarted(true)
        ZOHOCreator.isAppMemoryNotCleared = true
        // Inert helpers fill the UI module slots that screens ask ZCBaseDelegate for.
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, LoadWebViewActivityTest.inertHelper(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, LoadWebViewActivityTest.inertHelper(ReportModuleUIHelper::class.java))
        LocalServerRule.goOnline()
    }

    @After
    fun leaveApp() {
        ZOHOCreator.isAppMemoryNotCleared = false
        ZOHOCreator.currentComponent = null
        ZOHOCreator.currentApplication = null
    }

    /** Runs the main looper until the condition holds (the screens load on background threads). */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 20 s by failing an assertion. The condition is checked before any idling,
        // so a condition that is already true returns at once.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun pushMessagePostsANotificationThatOpensItsRecord() {
        val service = Robolectric.buildService(ZCreatorFirebaseMessagingService::class.java).create().get()
        // The message data is a Bundle of string keys. The record category and action type 1 lead
        // the notification to a record.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("rf_id", "n1"); putString("title", "New order"); putString("message", "Ann Lee ordered 2 items")
            putString("category", "record"); putString("action_type", "1"); putString("time", "1704189600000")
        }))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        // The pending intent's saved intent is the intent a tap on the notification would start.
        val details = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationDetailsLoadingScreen::class.java.name, details.component!!.className)
        // The screen is built with that same intent. It works in the background before starting
        // the record's screen, hence the wait.
        val screen = Robolectric.buildActivity(NotificationDetailsLoadingScreen::class.java, details).setup().get()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals("201", shadowOf(screen).nextStartedActivity.getStringExtra("RECORD_ID"))
    }

    @Test
    fun deepLinkToAComponentOpensItsApplication() {
        // appurl carries owner and application as "demo/orders", and zc_component names the
        // component.
        val link = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://creator.example.com/jsp/showapp.jsp?appurl=demo/orders&zc_component=All_Orders"))
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val open = shadowOf(splash).nextStartedActivity
        assertEquals(com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt::class.java.name, open.component!!.className)
        assertEquals("All_Orders", open.getStringExtra("DEEPLINKING_COMPONENT_LINK_NAME"))
        // Only the part after the slash becomes the current application's link name.
        assertEquals("orders", ZOHOCreator.currentApplication!!.appLinkName)
    }

    @Test
    fun unsyncedOfflineEntryStartsTheSyncWhenTheNetworkReturns() {
        val app = RuntimeEnvironment.getApplication()
        val db = RecordsDBHelper(app)
        // Creates the table the insert below writes to.
        db.writableDatabase.execSQL("CREATE TABLE offline_Order(ID text, SYNC_STATUS text)")
        // Registers offline_Order as the offline table of form Order in application orders.
        db.insertTableNames("orders", "demo", "production", "Order", "offline_Order", "", "", 0, true, 1)
        // A row whose SYNC_STATUS is "1", which is what counts as unsynced here.
        db.insertValueIntoTableForOfflineSubmissions("offline_Order", hashMapOf<String, String?>("SYNC_STATUS" to "1"), "1")
        // A connected Wi-Fi NetworkInfo goes in the broadcast's extra, where the receiver reads
        // the network state.
        val connected = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
        NetworkChangeReceiver().onReceive(app, android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected))
        // The receiver answers the broadcast by starting OfflineService rather than an activity.
        assertEquals(OfflineService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}

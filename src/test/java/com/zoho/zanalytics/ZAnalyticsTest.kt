/*
 * Drives the analytics calls end to end under Robolectric. Each test goes through the public
 * ZAnalytics, ZAnalyticsEvents, ZAnalyticsNonFatal and ZRemoteConfig calls. It then reads rows
 * straight from Zennonix.storageProvider and the requests caught by a LocalAnalyticsService.
 * Before every test, setUp initialises the library and puts that local service into
 * Zennonix.services, so StatsSyncWorker.syncNow sends to it rather than to a network. The tests
 * pin several behaviours: rows are cleared after a good sync and kept after a refused one, consent
 * and crash choices limit what is stored, the crash dialog is told once, and remote config values
 * outlast a fetch that no longer carries them.
 */
package com.zoho.zanalytics

import android.app.Application
import android.os.Looper
import com.zoho.zennonix.core.StatsSyncWorker
import com.zoho.zennonix.core.ZennonixDB
import kotlinx.coroutines.runBlocking
import network.LocalAnalyticsService
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zennonix.Zennonix

@RunWith(RobolectricTestRunner::class)
class ZAnalyticsTest {

    private lateinit var service: LocalAnalyticsService
    /**
     * A getter, not a stored value, so each use reads Zennonix.storageProvider afresh after
     * setUp's init.
     */
    private val db get() = Zennonix.storageProvider

    @Before
    fun setUp() {
        ZAnalytics.init(RuntimeEnvironment.getApplication())
        // A new service per test keeps received requests and published updates from leaking
        // between tests.
        service = LocalAnalyticsService()
        Zennonix.services = service
    }

    /**
     * Same polling helper as in AppUpdateAlertTest: idles the main looper every 10 ms for up to 5
     * seconds so callbacks posted there can run.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun eventIsRecordedAndSyncedToTheService() {
        ZAnalyticsEvents.addEvent(ZAEvents.ListReport.Accessed, hashMapOf("view" to "grid"))
        // single() also asserts that addEvent wrote exactly one row at once, before any sync; the
        // row keeps the event id as eventid and the properties under customprops.
        val row = JSONObject(db.rows(ZennonixDB.Table.ENGAGEMENT).single().json)
        assertEquals(ZAEvents.ListReport.Accessed.getValue(), row.getLong("eventid"))
        assertEquals("grid", row.getJSONObject("customprops").getString("view"))

        // syncNow returns true on success; the engagement rows travel to a path ending in
        // /engagement/add, after which the table is empty.
        assertTrue(runBlocking { StatsSyncWorker.syncNow() })
        val sent = service.received.single { it.path.endsWith("/engagement/add") }
        assertTrue(sent.body!!.contains(ZAEvents.ListReport.Accessed.getValue().toString()))
        assertEquals(0, db.count(ZennonixDB.Table.ENGAGEMENT))
    }

    @Test
    fun nonFatalIsRecordedWithItsTraceAndProperties() {
        ZAnalyticsNonFatal.setNonFatalException(IllegalStateException("boom"), JSONObject().put("form", "orders"))
        // Throwable.toString gives the class name and message, so the stored text holds
        // "IllegalStateException: boom".
        val row = JSONObject(db.rows(ZennonixDB.Table.NON_FATAL).single().json)
        assertTrue(row.getString("nonfatal").contains("IllegalStateException: boom"))
        assertEquals("orders", row.getJSONObject("customprops").getString("form"))

        assertTrue(runBlocking { StatsSyncWorker.syncNow() })
        assertTrue(service.received.any { it.path.endsWith("/exception/nonfatal") && it.body!!.contains("boom") })
    }

    @Test
    fun crashIsStoredAndToldOnceOnTheNextLaunch() {
        // The crash is written to the CRASH table straight away, with its message in the crash
        // field.
        ZAnalytics.recordCrash(OutOfMemoryError("heap"))
        assertTrue(JSONObject(db.rows(ZennonixDB.Table.CRASH).single().json).getString("crash").contains("heap"))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ZAnalytics.showLastSessionCrashedDialog(activity, 0, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // The second call must not build a new dialog: getLatestDialog still giving the dismissed
        // one shows the crash was told only once.
        ZAnalytics.showLastSessionCrashedDialog(activity, 0, null)
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun usersChoicesDecideWhatIsRecorded() {
        val user = ZAnalytics.getUserInstance()
        user.setEmailId("ann@example.com")
        // With DONT_TRACK set for this email, addEvent stores nothing and the user's details
        // report usage stats off.
        user.setUserWithNoConsent(ZAnalytics.User.DefaultType.DONT_TRACK)
        ZAnalyticsEvents.addEvent(ZAEvents.Common.NightTimeUsage)
        assertEquals(0, db.count(ZennonixDB.Table.ENGAGEMENT))
        assertEquals(false, ZAnalytics.getUserDetails("ann@example.com")!!.isUsageStatsEnabled)

        user.trackAnonymously()
        // Anonymous tracking lets events through again, while dontReportCrashForCurrentUser also
        // keeps non-fatals out: one engagement row, no non-fatal row.
        ZAnalytics.dontReportCrashForCurrentUser()
        ZAnalyticsEvents.addEvent(ZAEvents.Common.NightTimeUsage)
        ZAnalyticsNonFatal.setNonFatalException(RuntimeException())
        assertEquals(1, db.count(ZennonixDB.Table.ENGAGEMENT))
        assertEquals(0, db.count(ZennonixDB.Table.NON_FATAL))
        assertTrue(ZAnalytics.getUserDetails("ann@example.com")!!.isTrackingAnonymously)

        // While disabled, addEvent stores nothing (the count stays 1); enable at the end keeps the
        // disabled state from carrying into a later test.
        ZAnalytics.disable(RuntimeEnvironment.getApplication())
        user.removeUser()
        ZAnalyticsEvents.addEvent(ZAEvents.Common.NightTimeUsage)
        assertEquals(1, db.count(ZennonixDB.Table.ENGAGEMENT))
        ZAnalytics.enable(RuntimeEnvironment.getApplication())
    }

    @Test
    fun rowsStayStoredWhileTheServiceRefuses() {
        ZAnalyticsEvents.addEvent(ZAEvents.Common.NightTimeUsage)
        // Every request is answered as an unknown host, so no send can succeed.
        Zennonix.services = object : network.ApiCaller {
            override suspend fun send(health: Boolean, request: network.ApiRequest) = network.ApiResponse.unknownHost()
        }
        // syncNow reports false, and the row written before the swap stays stored for a later try.
        assertEquals(false, runBlocking { StatsSyncWorker.syncNow() })
        assertEquals(1, db.count(ZennonixDB.Table.ENGAGEMENT))
    }

    @Test
    fun remoteConfigValueIsFetchedAndKeptForLater() {
        service.publishUpdates(JSONObject().put("remoteconfig", JSONObject().put("IS_IN_APP_RATING_ENABLED", "true")))
        var value: Map<String, String>? = null
        val status = object : ZRemoteConfig.ConfigFetchStatus {
            // onFailure sets an empty map so a failure still ends the wait, then fails the
            // assertion.
            override fun onSuccess(map: LinkedHashMap<String, String>?) { value = map }
            override fun onFailure() { value = emptyMap() }
        }
        ZRemoteConfig.fetchValue("IS_IN_APP_RATING_ENABLED", false, status)
        waitFor { value != null }
        assertEquals("true", value!!["IS_IN_APP_RATING_ENABLED"])

        service.publishUpdates(JSONObject())
        // Cleared so waitFor waits for this second callback instead of seeing the first map; the
        // service now publishes no remoteconfig, yet "true" still arrives from what was kept.
        value = null
        ZRemoteConfig.fetchValue("IS_IN_APP_RATING_ENABLED", false, status)
        waitFor { value != null }
        assertEquals("true", value!!["IS_IN_APP_RATING_ENABLED"])
    }
}

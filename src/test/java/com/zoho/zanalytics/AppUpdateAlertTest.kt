/*
 * Checks the in-app update alert under Robolectric. The first test starts the library with a local
 * analytics service. That service publishes a forced update to 5.10 while the app reports 5.9.2.
 * The test then expects a dialog that cannot be cancelled and has no visible negative button. The
 * second test fixes version comparison as numeric and part by part.
 */
package com.zoho.zanalytics

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zoho.zanalytics.inappupdates.AppUpdateAlert
import network.LocalAnalyticsService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zennonix.Zennonix

@RunWith(RobolectricTestRunner::class)
class AppUpdateAlertTest {

    /**
     * Idles the main looper every 10 ms until the condition holds or 5 seconds pass, then asserts
     * it, so a dialog posted to the main thread gets shown and a timeout fails instead of hanging.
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
    fun forcedUpdateAlertCannotBeDismissed() {
        val app = RuntimeEnvironment.getApplication()
        ZAnalytics.init(app)
        val service = LocalAnalyticsService()
        Zennonix.services = service
        // Makes the installed version older than the published latestversion, so the alert has
        // something newer to offer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "5.9.2"
        service.publishUpdates(
            JSONObject().put("appupdate", JSONObject().put("latestversion", "5.10").put("option", "force"))
        )
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AppUpdateAlert(activity, null).checkAndShowVersionAlert()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        // A negative button may exist but be hidden; either way none may be visible.
        assertEquals(null, dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE })
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // 5.10 beats 5.9.2 because 10 > 9 as numbers, though "5.10" sorts before "5.9" as text;
        // 5.9 and 5.9.0 count as equal, so neither is newer.
        assertTrue(AppUpdateAlert.isNewer("5.10", "5.9.2"))
        assertFalse(AppUpdateAlert.isNewer("5.9", "5.9.0"))
        assertFalse(AppUpdateAlert.isNewer("5.8.9", "5.9"))
    }
}

/*
 * Looks for a newer app version through ZAnalyticsUpdates and shows an update dialog for it.
 * checkForUpdates fetches on the IO dispatcher, then on the main thread compares the service's
 * latestversion with the installed versionName and checks minsdk against the device.
 * checkAndShowVersionAlert passes a found update to showAlert. The host activity must forward its
 * save, resume, result and destroy calls to the doOn methods, which keep the data across
 * recreation, bring back a forced alert, and cancel the fetch and dismiss the dialog on destroy.
 */
package com.zoho.zanalytics.inappupdates

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.zoho.bookings.a.R
import com.zoho.zanalytics.ZAnalyticsUpdates
import com.zoho.zennonix.core.ZennonixModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Checks the analytics service for a newer version of the app and asks the user to update. A
 * forced update keeps its alert up: it comes back on resume and after returning from the store.
 */
class AppUpdateAlert(private val activity: Activity, savedInstanceState: Bundle?) {

    interface VersionInfoCallBack {
        fun newUpdateFound(data: AppUpdateAlertData?)

        fun newUnSupportedUpdateFound(data: AppUpdateNotSupportedFallbackData?)

        fun noUpdateFound()
    }

    /**
     * Restored from the bundle that doOnActivitySavedInstanceState wrote, so a recreated activity
     * can show the alert again without a new fetch.
     */
    private var data: AppUpdateAlertData? = savedInstanceState?.getParcelable(DATA_KEY)
    private var dialog: AlertDialog? = null
    /**
     * Holds the latest fetch so doOnActivityDestroy can cancel it.
     */
    private var job: Job? = null
    /**
     * Set only by doOnActivityDestroy and never cleared; it stops a result already posted to the
     * main thread from showing a dialog.
     */
    private var destroyed = false

    /**
     * Tells the callback, on the main thread, whether the service holds a version newer than the
     * installed one, and whether this device can run it.
     */
    fun checkForUpdates(callback: VersionInfoCallBack) {
        val mainThread = Handler(Looper.getMainLooper())
        job = CoroutineScope(Dispatchers.IO).launch {
            val update = ZAnalyticsUpdates.fetch()?.optJSONObject(ZennonixModule.ModuleType.IN_APP_UPDATE.moduleName)
            mainThread.post {
                // A failed package lookup and a null versionName both become null, which counts as
                // no update.
                val installed = runCatching {
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                }.getOrNull()
                // Example: latestversion "5.10.1" with "5.9" installed is an update; an absent
                // latestversion reads as "", which isNewer treats as 0.
                if (update == null || installed == null || !isNewer(update.optString("latestversion"), installed)) {
                    callback.noUpdateFound()
                } else if (Build.VERSION.SDK_INT < update.optInt("minsdk", 0)) {
                    callback.newUnSupportedUpdateFound(
                        AppUpdateNotSupportedFallbackData(update.getString("latestversion"), update.getInt("minsdk"))
                    )
                } else {
                    // from reads latestversion with getString; an absent one has already been
                    // turned away above.
                    callback.newUpdateFound(AppUpdateAlertData.from(update))
                }
            }
        }
    }

    /**
     * Shows the alert for the update this alert was created with, or checks for one first.
     */
    fun checkAndShowVersionAlert() {
        // Data restored from the saved bundle, or set by an earlier check, is shown without a
        // network call.
        if (data != null) {
            showAlert()
            return
        }
        checkForUpdates(object : VersionInfoCallBack {
            override fun newUpdateFound(data: AppUpdateAlertData?) {
                // Kept so the save, resume and result hooks can store or show this update again.
                this@AppUpdateAlert.data = data
                showAlert()
            }

            // Nothing is shown when the device can't run the update or there is none.
            override fun newUnSupportedUpdateFound(data: AppUpdateNotSupportedFallbackData?) {}

            override fun noUpdateFound() {}
        })
    }

    private fun showAlert() {
        val update = data ?: return
        // Keeps the dialog off a finishing or destroyed activity and stops a second one from
        // stacking on one already showing, which the resume and result hooks could otherwise
        // cause.
        if (destroyed || activity.isFinishing || dialog?.isShowing == true) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.zanalytics_update_title, update.latestVersion))
            .setMessage(update.releaseNotes.ifEmpty { activity.getString(R.string.zanalytics_update_message) })
            .setCancelable(!update.isForced)
            .setPositiveButton(R.string.zanalytics_update_now) { _, _ -> openStore(update) }
        // A forced update has no Later button and can't be cancelled, so it leaves only through
        // the update button; the hooks below bring it back.
        if (!update.isForced) builder.setNegativeButton(R.string.zanalytics_update_later, null)
        dialog = builder.show()
    }

    private fun openStore(update: AppUpdateAlertData) {
        val uri = if (update.storeUrl.isNotEmpty()) Uri.parse(update.storeUrl)
        else Uri.parse("market://details?id=" + activity.packageName)
        // Started for a result so doOnActivityResult can spot the return by STORE_REQUEST;
        // runCatching stops a device with nothing to open the link from crashing the app.
        runCatching { activity.startActivityForResult(Intent(Intent.ACTION_VIEW, uri), STORE_REQUEST) }
    }

    fun doOnActivitySavedInstanceState(outState: Bundle) {
        // Only a found update is saved; otherwise the bundle is left as it is.
        data?.let { outState.putParcelable(DATA_KEY, it) }
    }

    fun doOnActivityResume() {
        // Only a forced update comes back; an optional one the user dismissed stays dismissed.
        if (data?.isForced == true) showAlert()
    }

    fun doOnActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == STORE_REQUEST && data?.isForced == true) showAlert()
    }

    fun doOnActivityDestroy() {
        destroyed = true
        // Cancelling stops a fetch still running; a result it already posted is stopped by
        // destroyed instead.
        job?.cancel()
        job = null
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        /**
         * The bundle key the update data travels under; InAppUpdateActivity uses the same key.
         */
        private const val DATA_KEY = "respObject"
        private const val STORE_REQUEST = 5300

        /**
         * Compares dotted version names number by number: "5.10.1" is newer than "5.9".
         */
        internal fun isNewer(latest: String, installed: String): Boolean {
            // Parts that aren't plain integers count as 0: "5.2-beta" reads as 5 then 0.
            val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
            val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
            // The shorter list is padded with zeros, so "5.9" and "5.9.0" are equal and the first
            // part that differs decides: "5.10.1" against "5.9" has 10 > 9.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            // Equal versions are not newer.
            return false
        }
    }
}

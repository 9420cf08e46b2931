/*
 * Ties an app update alert to the activity lifecycle and forwards resume, result, save and destroy
 * callbacks to it. At most one alert is created per activity instance. A saved flag lets a
 * recreated activity rebuild the alert from its saved state. checkForAppUpdate runs a separate
 * update check and either shows the alert at once or keeps the data until
 * showPendingAppUpdateAlert is called.
 */
package com.zoho.creator.a

import android.content.Intent
import android.os.Bundle
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.zanalytics.inappupdates.AppUpdateAlert
import com.zoho.zanalytics.inappupdates.AppUpdateAlertData
import com.zoho.zanalytics.inappupdates.AppUpdateNotSupportedFallbackData

private const val APP_UPDATE_DATA_KEY = "respObject"
private const val IS_APP_UPDATE_ALERT_CREATED = "isAppUpdateAlertCreated"

abstract class InAppUpdateActivity : ZCBaseActivity() {

    private var isAppUpdateAlertCreated = false
    private var appUpdateAlert: AppUpdateAlert? = null
    internal val appUpdateDataKey = APP_UPDATE_DATA_KEY
    internal var pendingAlertData: AppUpdateAlertData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The alert is rebuilt only if one existed before; the saved bundle is handed to it so it
        // can restore its own state.
        savedInstanceState?.run {
            if (getBoolean(IS_APP_UPDATE_ALERT_CREATED, false)) {
                checkAndShowAppUpdateAlertInternal(savedInstanceState)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only when an alert exists, so an activity restored without one skips
        // recreation.
        appUpdateAlert?.run {
            doOnActivitySavedInstanceState(outState)
            outState.putBoolean(IS_APP_UPDATE_ALERT_CREATED, isAppUpdateAlertCreated)
        }
    }

    override fun onResume() {
        super.onResume()
        appUpdateAlert?.doOnActivityResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appUpdateAlert?.doOnActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        appUpdateAlert?.doOnActivityDestroy()
    }

    internal fun checkAndShowAppUpdateAlertInternal(savedInstanceState: Bundle?) {
        // A second call after creation does nothing, so later checks or pending data never replace
        // an existing alert.
        if (isAppUpdateAlertCreated) {
            return
        }
        val alert = AppUpdateAlert(this@InAppUpdateActivity, savedInstanceState)
        isAppUpdateAlertCreated = true
        alert.checkAndShowVersionAlert()
        appUpdateAlert = alert
    }

    fun checkAndShowAppUpdateAlert() {
        checkAndShowAppUpdateAlertInternal(null)
    }

    fun checkForAppUpdate(alertShowHelper: InAppUpdateAlertShowHelper) {
        // This alert instance is used only for the check and is not stored; showing happens
        // through a new alert built from the found data.
        AppUpdateAlert(this, null).checkForUpdates(object : AppUpdateAlert.VersionInfoCallBack {
            override fun newUpdateFound(data: AppUpdateAlertData?) {
                data?.run {
                    // The data travels to the new alert as its saved-state bundle under
                    // appUpdateDataKey; if the helper says not now, only the latest data is kept
                    // as pending.
                    if (alertShowHelper.canShowAppUpdateAlert()) {
                        val alertCreationBundle = Bundle()
                        alertCreationBundle.putParcelable(appUpdateDataKey, data)
                        checkAndShowAppUpdateAlertInternal(alertCreationBundle)
                    } else {
                        pendingAlertData = data
                    }
                }
            }

            override fun newUnSupportedUpdateFound(data: AppUpdateNotSupportedFallbackData?) {
                // Unsupported updates are ignored
            }

            override fun noUpdateFound() {
            }
        })
    }

    fun showPendingAppUpdateAlert() {
        pendingAlertData?.let {
            val alertCreationBundle = Bundle()
            alertCreationBundle.putParcelable(appUpdateDataKey, it)
            checkAndShowAppUpdateAlertInternal(alertCreationBundle)
            // Cleared after the attempt even when an alert already existed and the call returned
            // early, so pending data is never shown later.
            pendingAlertData = null
        }
    }
}

/*
 * Drives a sign-out in two phases. doInBack clears the session synchronously and removes stored
 * preferences. onPostExecute then asks the OAuth provider to log out if OAuth is enabled and a
 * user is still signed in; otherwise it dismisses the dialog and finishes at once. doLogoutSuccess
 * clears the OAuth cache, stage environment settings and portal data, re-enables analytics,
 * restores the default provider and notifies rating state. It then either hands off to the
 * listener or restarts the app's launch activity in a fresh task.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.SignOutUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt

class SignOutInternalCallback(private val activity: Activity, private val logoutListener: CreatorOAuthProvider.OAuthLogoutListener?) : SignOutUtil.Callback {

    override suspend fun doInBack() {
        ZCBaseUtilKt.signOutSync(activity)
        val lang = Resources.getSystem().configuration.locale.toString()
        // A locale such as "zh_CN" keeps the BAIHUI flag, while "en_US" removes it.
        if (!lang.startsWith("zh")) {
            activity.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE).edit()
                    .remove("ISBAIHUI").apply()
        }
        activity.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE).edit().remove("AUTHGEN").apply()
        activity.getSharedPreferences("FilterForZCApplicationsInDashBoard", Context.MODE_PRIVATE)
                .edit().clear().apply()
    }

    override fun onPostExecute(dialog: AlertDialog?) {
        if (ZOHOCreator.oAuthImplementationEnabled && CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(activity)) {
            val oAuthProvider = CreatorOAuthUtil.getOAuthProvider()
            // runOnUiThread moves the dialog and navigation work onto the main thread, whichever
            // thread the provider reports from.
            oAuthProvider.logOutFromApp(activity, object : CreatorOAuthProvider.OAuthLogoutListener {
                override fun onLogoutSuccess() {
                    activity.runOnUiThread {
                        Log.e("ProfileActivity", "logout success")
                        dialog?.dismiss()
                        doLogoutSuccess()
                    }
                }

                // On failure the dialog closes but doLogoutSuccess is skipped, so no local reset
                // or restart happens.
                override fun onLogoutFailed() {
                    activity.runOnUiThread {
                        Log.e("ProfileActivity", "logout failed")
                        dialog?.dismiss()
                    }
                }
            })
        } else {
            dialog?.dismiss()
            doLogoutSuccess()
        }
    }

    fun doLogoutSuccess() {
        if (ZOHOCreator.zcoAuthHelper is OAuthHelperImplementation) {
            val zcoAuthHelper = ZOHOCreator.zcoAuthHelper as OAuthHelperImplementation
            zcoAuthHelper.clearCache()
        }
        SharedPreferencesUtil.getSharedPreferencesObj("PlatformApp_StageEnvDetails").edit().clear().apply()
        ZOHOCreator.setCustomSocketFactoryIfRequired(true)
        ZCAppConfiguration.resetStageEnvironmentConfiguration(activity)
        ApplicationModuleSignOutCallbackImpl.clearPortalSharedPref(activity)
        if (CreatorJAnalyticsUtil.isJAnalyticsExists()) {
            val application = ZCreatorApplication.delegate
            CreatorJAnalyticsUtil.sendUsageStats(application, true)
            CreatorJAnalyticsUtil.enableCrashReporting(true);
        }
        // An automation provider is replaced by calling setDefaultOAuthProvider with 1.
        if (CreatorOAuthUtil.getOAuthProvider() is AutomationOAuthProvider) {
            CreatorOAuthUtil.setDefaultOAuthProvider(1)
        }
        val inAppRatingHelper = MobileUtilNew.inAppRatingHelper;
        inAppRatingHelper?.onSignOutSuccess()
        // A supplied listener takes over entirely; only without one does this code restart the
        // app.
        if (logoutListener != null) {
            logoutListener.onLogoutSuccess();
        } else {
            // A finishing activity is left alone, so no restart is launched from it.
            if (activity.isFinishing) {
                return;
            }
            // The !! throws if the package has no launch intent; the flags clear the back stack
            // and open a new task before this activity finishes.
            val intent = activity.packageManager.getLaunchIntentForPackage(activity.applicationContext.packageName)!!
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}

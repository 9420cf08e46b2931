/*
 * Shows the custom PIN screen when the app comes to the foreground and a "PASSCODE" preference
 * exists. A count of started activities, excluding splash screens, rises on start and falls on
 * stop, so a count of 1 right after a start marks the first visible activity. isConfigChange,
 * recorded on each stop, suppresses the lock when an activity restarts for a configuration change.
 * isShowingPasscodeScreen keeps reopening the lock over other started activities until a type-4
 * lock activity really finishes.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity

class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Number of started non-splash activities; 0 means nothing of the app is visible.
     */
    private var count = 0
    private var isShowingPasscodeScreen = false
    private var isConfigChange = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        if (!isSkipActivityLock(activity)) {
            count++
        }
        // Example: with nothing started, the first activity raises count from 0 to 1 and takes
        // this branch.
        if (count == 1) {
            val isPinExist = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).contains("PASSCODE")
            // The PIN screen is skipped when the starting activity is itself a type-4 lock screen
            // or the start follows a configuration-change stop.
            if (isPinExist && (activity !is AppLockActivity || activity.getType() != 4) && !isConfigChange) {
                val intent = Intent()
                intent.setClass(activity, CustomPinActivity::class.java)
                intent.flags = 276824064
                activity.startActivity(intent)
                isShowingPasscodeScreen = true
            } else {
                if (activity is AppLockActivity) {
                    if (!isConfigChange) {
                        // A lock activity started with request code 13 or 14 gets the custom PIN
                        // screen opened over it when a PIN exists.
                        if ((activity.getRequestCode() == 14 || activity.getRequestCode() == 13) && isPinExist) {
                            val intent = Intent()
                            intent.setClass(activity, CustomPinActivity::class.java)
                            intent.flags = 276824064
                            activity.startActivity(intent)
                        }
                    }
                }
            }
        } else {
            // While the lock is flagged as showing, any other non-splash start reopens the PIN
            // screen with one extra flag on top of the usual ones.
            if (isShowingPasscodeScreen) {
                if (!isSkipActivityLock(activity) && (activity !is AppLockActivity || activity.getType() != 4) && !isConfigChange) {
                    val intent = Intent()
                    intent.setClass(activity, CustomPinActivity::class.java)
                    intent.addFlags(276824064)
                    intent.addFlags(131072)
                    activity.startActivity(intent)
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Do nothing
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is AppLockActivity) {
            // Only a type-4 lock activity that is finishing, not one being recreated, clears the
            // flag.
            if (activity.getType() == 4 && !activity.isChangingConfigurations && activity.isFinishing) {
                isShowingPasscodeScreen = false
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (!isSkipActivityLock(activity)) {
            count--
        }
        // Read by the next onActivityStarted, so the stop-start pair of a rotation doesn't trigger
        // the lock.
        isConfigChange = activity.isChangingConfigurations
    }

    private fun isSkipActivityLock(activity: Activity): Boolean {
        // Splash screens neither change the count nor get the lock reopened over them.
        return activity is SplashScreen || activity is SplashScreenForOnPremise
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Do nothing
    }
}

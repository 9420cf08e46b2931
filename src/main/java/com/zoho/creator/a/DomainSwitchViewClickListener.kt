/*
 * Counts taps in a two-second window that starts at the window's first tap.
 */
package com.zoho.creator.a

import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * The hidden spot of the sign-in screen: five taps within two seconds open the server switcher.
 */
internal class DomainSwitchViewClickListener(private val activity: AppCompatActivity,
                                             private val callback: AutomationUtil.Callback) : View.OnClickListener {
    private var tapCount = 0
    private var firstTapTime = 0L

    override fun onClick(view: View?) {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 0, 0.4, 0.8, 1.2 and 1.6 seconds open the switcher; a tap at 2.1
        // seconds starts a new count.
        if (now - firstTapTime > 2000) {
            firstTapTime = now
            tapCount = 0
        }
        tapCount++
        if (tapCount >= 5) {
            // Reset so that a sixth tap doesn't open the switcher again.
            tapCount = 0
            AutomationUtil.showSwitcherDialogForCreatorApp(activity, callback)
        }
    }
}

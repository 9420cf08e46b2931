/*
 * Two independent calls: syncTheme stores the dynamic-colour choice in the library preferences,
 * and syncWindow applies the light-bar setting to the current activity's window.
 */
package app.usersync

import androidx.core.view.WindowCompat
import com.zoho.zennonix.core.ZennonixModule
import zennonix.Zennonix

/**
 * Keeps the library's screens in step with the app's look.
 */
object ThemeSync {

    /**
     * Records whether the library's screens follow the system's dynamic colours.
     */
    fun syncTheme(dynamic: Boolean) {
        Zennonix.prefs.edit().putBoolean("dynamic_theme", dynamic).apply()
    }

    /**
     * Gives the foreground screen navigation bar icons that stay readable in the current day or
     * night configuration.
     */
    fun syncWindow() {
        // Returns without doing anything when either lookup yields null.
        val activity = Zennonix.activityTracker.getActivity()?.get() ?: return
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightNavigationBars = ZennonixModule.useLightSystemBars()
    }
}

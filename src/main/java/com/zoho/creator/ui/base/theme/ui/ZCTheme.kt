/*
 * Holds one screen's title bar and record summary settings, and reads title bar values from the
 * theme attached to a context. setTheme switches both parts between light and dark, while
 * applyTheme copies the application's theme into the title bar only. The companion functions fall
 * back to fixed defaults when a context has no theme config.
 */
package com.zoho.creator.ui.base.theme.ui

import android.content.Context
import com.zoho.creator.framework.model.ZCAppTheme
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

/**
 * The look of a themed screen: its title bar and its record summaries, set for light or dark and
 * from the application's own theme.
 */
class ZCTheme {

    val titleBarThemeConfig = TitleBarThemeConfig()
    val recordSummaryThemeConfig = RecordSummaryThemeConfig()

    fun setTheme(isDarkColorScheme: Boolean) {
        // Passes the title bar's current dashboard flag back in, so only the colour scheme
        // changes.
        titleBarThemeConfig.setTheme(titleBarThemeConfig.isDashBoardTheme, isDarkColorScheme)
        recordSummaryThemeConfig.setTheme(isDarkColorScheme)
    }

    fun applyTheme(appTheme: ZCAppTheme, isDarkColorScheme: Boolean) {
        // The record summary colours are left as they are.
        titleBarThemeConfig.applyTheme(appTheme, isDarkColorScheme)
    }

    /**
     * Colours of a record summary page.
     */
    class RecordSummaryThemeConfig {
        var recordSummaryBGColor: String = "#FFFFFF"
            private set

        fun setTheme(isDarkColorScheme: Boolean) {
            // Only two values exist: the dark one when isDarkColorScheme is true, and the default
            // otherwise.
            recordSummaryBGColor = if (isDarkColorScheme) "#121212" else "#FFFFFF"
        }
    }

    companion object {

        private fun getTitleBarThemeConfig(context: Context): TitleBarThemeConfig? {
            return context.getZCAndroidTheme()?.uiThemeConfig?.titleBarThemeConfig
        }

        /** The title bar's menu icon colour as the theme writes it: "#rrggbb" or "theme". */
        @JvmStatic
        fun getMenuIconColor(context: Context): String {
            return getTitleBarThemeConfig(context)?.menuIconColor ?: "#ffffff"
        }

        @JvmStatic
        fun getTitleBarMenuIconColor(context: Context): Int {
            // The menu colour may be the word theme rather than a hex code, so it goes through
            // convertColorFromZCTheme.
            return ZCBaseUtilKt.convertColorFromZCTheme(context, getMenuIconColor(context))
        }

        @JvmStatic
        fun getTitleBarTextColor(context: Context): String {
            return getTitleBarThemeConfig(context)?.titleTextColor ?: "#ffffff"
        }

        /** 3: status bar in the title bar's colour; 4: light status bar with dark icons. */
        @JvmStatic
        fun getStatusBarStyle(context: Context): Int {
            return getTitleBarThemeConfig(context)?.statusBarStyle ?: 3
        }

        /** The title bar's height in pixels. */
        @JvmStatic
        fun getTitleBarHeight(context: Context): Int {
            val heightInDp = getTitleBarThemeConfig(context)?.titleBarHeight ?: 56
            // Converts dp to pixels and truncates the result: 56 dp at density 2.75 gives 154 px,
            // and 57 dp at density 1.5 gives 85.5, stored as 85.
            return (heightInDp * context.resources.displayMetrics.density).toInt()
        }
    }
}

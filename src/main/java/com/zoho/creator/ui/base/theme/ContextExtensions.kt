/*
 * Finds the ZCAndroidTheme for any Context by following ContextWrapper base contexts until a
 * theme-holding activity or wrapper is reached. The dashboard helpers read or change the title-bar
 * theme through it.
 */
package com.zoho.creator.ui.base.theme

import android.content.Context
import android.content.ContextWrapper

import com.zoho.creator.ui.base.ZCBaseUtilKt

fun Context.getZCAndroidTheme(): ZCAndroidTheme? {
    return if (this is ZCThemeSupportActivity) {
        zcTheme
    } else if (this is ZCThemeContextWrapper) {
        // A wrapper with no theme of its own defers to its base context.
        zcTheme ?: getBaseContext().getZCAndroidTheme()
    } else if (this is ContextWrapper) {
        this.getBaseContext().getZCAndroidTheme()
    } else {
        null
    }
}

fun Context.setDashboardTheme() {
    getZCAndroidTheme()!!.uiThemeConfig.titleBarThemeConfig.setTheme(true, ZCBaseUtilKt.isDarkModeApplied(this))
}

fun Context.isDashboardTheme(): Boolean {
    return getZCAndroidTheme()!!.uiThemeConfig.titleBarThemeConfig.isDashBoardTheme
}

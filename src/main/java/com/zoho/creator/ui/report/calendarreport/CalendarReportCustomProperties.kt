/*
 * Holds the calendar header colors and elevations, worked out once from the context's theme and
 * dark-mode state at construction. The public fields are vars, so callers may override any of them
 * afterwards.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.ReportCustomProperties

class CalendarReportCustomProperties(context: Context) : ReportCustomProperties() {

    private val isDarkMode = ZCBaseUtilKt.isDarkModeApplied(context)
    /**
     * Falls back to white when the theme is missing or gives no on-primary text color.
     */
    private val textColorOnPrimary = context.getZCAndroidTheme()?.textColorOnPrimary ?: Color.WHITE


    /**
     * In dark mode a fixed color resource is used; otherwise the app's theme color is used.
     */
    var headerBackgroundColor: Int = if (isDarkMode) {
        ContextCompat.getColor(context, R.color.calendar_header_background_color)
    } else {
        ZCBaseUtil.getThemeColor(context)
    }

    var headerTitleColor: Int = if (!isDarkMode) textColorOnPrimary  else Color.WHITE
    var headerIconsColor: Int = if (isDarkMode) ZCBaseUtilKt.getThemeTextColor(context) else textColorOnPrimary
    var headerViewElevation = ZCBaseUtil.dp2px(4, context).toFloat()
    var dayViewContentElevation = ZCBaseUtil.dp2px(2, context).toFloat()
}

/*
 * Holds display settings for a table report. It picks the header background and text colours from
 * the context's dark-mode state and app theme, and callers may overwrite any public property after
 * construction.
 */
package com.zoho.creator.ui.report.listreport

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.isDarkModeApplied
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.ReportCustomProperties

class TableReportCustomProperties(context: Context) : ReportCustomProperties() {
	/**
	 * Read once, when the object is built; the header colour defaults below use this value from
	 * that moment.
	 */
	private val isDarkMode = context.isDarkModeApplied()
	var showSummaryInBottomSheet = true
	var tableHeaderColor: Int = if (isDarkMode) {
		ContextCompat.getColor(context, R.color.table_report_header_background_color)
	} else {
		ZCBaseUtil.getThemeColor(context)
	}
	var tableHeaderTextColor: Int = if (isDarkMode) {
		Color.WHITE
	} else {
		// Falls back to white when the theme lookup gives null.
		context.getZCAndroidTheme()?.textColorOnPrimary ?: Color.WHITE
	}
	var isPullToRefreshEnabled = true
}

/*
 * Report fragment helper contract, plus switching the calendar to an integer view type.
 */
package com.zoho.creator.ui.report.calendarreport

import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

interface CalendarReportFragmentHelper : ReportFragmentHelper {
    fun switchToView(viewType: Int)
}

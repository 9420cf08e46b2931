package com.zoho.creator.ui.report.calendarreport

import com.zoho.creator.ui.report.base.actions.ReportActionHandler

/**
 * After a report-level action (push notification or offline toggle) the calendar fetches its
 * records again.
 */
internal fun reportLevelActionCallback(fragment: CalendarReportFragment): (Boolean) -> Unit = {
    fragment.reloadComponent()
}

/**
 * The aggregate summary needs nothing from the calendar.
 */
internal fun viewAggregateSummaryCallback(): ReportActionHandler.ActionCallback = object : ReportActionHandler.ActionCallback {}

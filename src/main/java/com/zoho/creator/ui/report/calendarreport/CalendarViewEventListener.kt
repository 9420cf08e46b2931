package com.zoho.creator.ui.report.calendarreport

/**
 * What a child calendar view tells the calendar report fragment that holds it.
 */
interface CalendarViewEventListener {
    /**
     * The view has shown another set of records (another day, week or month), so counts shown
     * outside it are out of date.
     */
    fun onRecordsListUpdatedInUI()

    /**
     * An action from the view changed the report's data.
     */
    fun onReportDataChangeActionPerformed()
}

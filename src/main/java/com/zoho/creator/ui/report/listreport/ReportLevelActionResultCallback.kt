/*
 * A function object passed to report-level actions. Whatever isSuccess is, invoke reloads the list
 * fragment.
 */
package com.zoho.creator.ui.report.listreport

/**
 * Runs once the user has seen the result of a report-level action (push notification or offline
 * toggle): the list is cleared and its records fetched again.
 */
class ReportLevelActionResultCallback(private val fragment: ListReportFragment) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        fragment.reloadComponent()
    }
}

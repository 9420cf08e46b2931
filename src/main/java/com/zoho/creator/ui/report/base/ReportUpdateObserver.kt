/*
 * Callback through which an implementer is handed an updated ZCReport.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.report.ZCReport

interface ReportUpdateObserver {

    fun onReportUpdated(report : ZCReport)
}

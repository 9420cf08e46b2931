/*
 * Holds list-report display options, and both are switched on by default.
 */
package com.zoho.creator.ui.report.listreport

import com.zoho.creator.ui.report.base.ReportCustomProperties

class ListReportCustomProperties : ReportCustomProperties() {
    var isPullToRefreshEnabled = true
    var isScrollToTopActionEnabled = true
}

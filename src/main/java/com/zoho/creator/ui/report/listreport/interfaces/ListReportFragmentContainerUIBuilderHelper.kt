package com.zoho.creator.ui.report.listreport.interfaces

import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

/**
 * The container helper of list reports, giving list or table custom properties.
 */
interface ListReportFragmentContainerUIBuilderHelper<customProperties: ReportCustomProperties>: ReportFragmentContainerUIBuilderHelper<customProperties> {
}

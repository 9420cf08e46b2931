package com.zoho.creator.ui.report.listreport.interfaces

import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

/**
 * The type argument is passed on as nullable, so the base helper always works with a possibly null
 * properties object.
 */
interface ListReportFragmentContainerUIBuilderHelper<customProperties: ReportCustomProperties?>: ReportFragmentContainerUIBuilderHelper<customProperties?> {
}

/*
 * Builds the activity container for table reports and gives them table report custom properties.
 */
package com.zoho.creator.ui.report.listreport

import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.report.base.container.AbstractActivityContainerUIBuilderForReport
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper

class TableReportAbstractActivityContainerUIBuilder(private val mActivity: ZCBaseActivity, fragmentListener: ZCFragmentListenerForContainer) : AbstractActivityContainerUIBuilderForReport<TableReportCustomProperties>(mActivity, fragmentListener), ListReportFragmentContainerUIBuilderHelper<TableReportCustomProperties> {
    override fun getReportCustomProperties(properties: ReportProperties?): TableReportCustomProperties {
        // Only the activity is passed on, so nothing from the report's properties reaches the
        // result, including when they are null, and each call makes a new object.
        return TableReportCustomProperties(mActivity)
    }
}

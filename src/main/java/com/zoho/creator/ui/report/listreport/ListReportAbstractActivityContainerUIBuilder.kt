/*
 * Builds the activity container for list reports by tying the shared report container builder and
 * the list-report helper interface to ListReportCustomProperties.
 */
package com.zoho.creator.ui.report.listreport

import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.report.base.container.AbstractActivityContainerUIBuilderForReport
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper

class ListReportAbstractActivityContainerUIBuilder(mActivity: ZCBaseActivity, fragmentListener: ZCFragmentListenerForContainer) :
    AbstractActivityContainerUIBuilderForReport<ListReportCustomProperties>(mActivity, fragmentListener), ListReportFragmentContainerUIBuilderHelper<ListReportCustomProperties> {
    /**
     * Ignores the given report properties, even when they are null, and returns a new default
     * ListReportCustomProperties.
     */
    override fun getReportCustomProperties(
        reportProperties: ReportProperties?
    ): ListReportCustomProperties {
        return ListReportCustomProperties()
    }
}

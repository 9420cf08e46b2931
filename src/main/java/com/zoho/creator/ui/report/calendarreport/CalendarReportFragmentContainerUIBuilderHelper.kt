/*
 * Narrows the report container builder contract to calendar custom properties and adds a resource
 * status callback.
 */
package com.zoho.creator.ui.report.calendarreport

import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

interface CalendarReportFragmentContainerUIBuilderHelper : ReportFragmentContainerUIBuilderHelper<CalendarReportCustomProperties> {
    fun onResourceStatusUpdate(resource: Resource<*>)
}

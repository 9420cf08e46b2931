/*
 * Builds the activity-hosted container for a map report and supplies map-specific custom
 * properties to the shared report container builder.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.report.base.container.AbstractActivityContainerUIBuilderForReport

class MapReportActivityContainerUIBuilder(private val activity: ZCBaseActivity, fragmentListener: ZCFragmentListenerForContainer) : AbstractActivityContainerUIBuilderForReport<MapReportCustomProperties>(activity, fragmentListener),MapReportFragmentContainerUIBuilderHelper {
    /**
     * Ignores reportProperties, even when null, and returns a new MapReportCustomProperties for
     * the hosting activity on every call.
     */
    override fun getReportCustomProperties(reportProperties: ReportProperties?): MapReportCustomProperties? {
        return MapReportCustomProperties(activity)
    }
}

/*
 * Builds the embedded, fragment-hosted container for a map report of the given component and
 * supplies map-specific custom properties to the shared embed builder. It is open, so subclasses
 * may override it.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.container.AbstractEmbedContainerUIBuilderForReport

open class MapReportEmbedContainerUIBuilderImpl(private val activity: ZCBaseActivity, fragment: ZCFragment, zcComponent: ZCComponent) : AbstractEmbedContainerUIBuilderForReport<MapReportCustomProperties>(activity, fragment, zcComponent),MapReportFragmentContainerUIBuilderHelper{

    /**
     * Returns a fresh properties object for the activity on every call, whatever reportProperties
     * holds.
     */
    override fun getReportCustomProperties(reportProperties: ReportProperties?): MapReportCustomProperties? {
        return MapReportCustomProperties(activity)
    }
}

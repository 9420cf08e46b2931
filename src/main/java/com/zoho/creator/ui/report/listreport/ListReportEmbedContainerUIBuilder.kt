/*
 * Supplies the custom properties for a list report shown embedded in another screen, with cache
 * loading, pull to refresh, the footer shadow and scroll-to-top all switched off.
 */
package com.zoho.creator.ui.report.listreport

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.container.AbstractEmbedContainerUIBuilderForReport
import com.zoho.creator.ui.report.listreport.interfaces.ListReportFragmentContainerUIBuilderHelper

class ListReportEmbedContainerUIBuilder(mActivity: ZCBaseActivity, fragment: ZCFragment, zcComponent: ZCComponent) :
    AbstractEmbedContainerUIBuilderForReport<ListReportCustomProperties>(mActivity, fragment, zcComponent), ListReportFragmentContainerUIBuilderHelper<ListReportCustomProperties> {
    override fun getReportCustomProperties(properties: ReportProperties?): ListReportCustomProperties {
        // A new object is built on each call, so no two callers share or change each other's
        // settings.
        val customProperties = ListReportCustomProperties()
        customProperties.loadFromCacheIfAvailable = false
        // Auto scrolling is the only setting taken from the report, and it falls back to off when
        // properties is null.
        customProperties.setAutoScrollingEnabled(properties?.autoScrollingEnabled ?: false)
        customProperties.isPullToRefreshEnabled = false
        customProperties.isFooterShadowEnabled = false
        customProperties.isScrollToTopActionEnabled = false

        return customProperties
    }
}

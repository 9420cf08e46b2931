/*
 * Container UI helper for report fragments embedded in a page rather than hosted by their own
 * activity. Its one active hook, onFragmentViewCreated, passes the fragment view and its optional
 * root to ZCReportUIUtil so the container height is set when none is available. The options-menu,
 * filter, title and offline/online hooks add nothing. getReportCustomProperties hands out fresh
 * properties with cache loading turned off.
 */
package com.zoho.creator.ui.report.base.container

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.interfaces.OnCustomFilterListener
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

class ReportFragmentEmbedContainerUIBuilderHelperImpl(private val activity: AppCompatActivity) :
    ReportFragmentContainerUIBuilderHelper<ReportCustomProperties> {

    override fun setCustomFilterView(zcReport: ZCReport, listener: OnCustomFilterListener) {
    }

    override fun removeCustomFilterView(zcReport: ZCReport) {

    }

    override fun configureTitleView(titleStr: String) {

    }

    /**
     * A new instance is built on every call and the properties argument is not read. Each caller
     * therefore gets its own object with loadFromCacheIfAvailable false, whatever is passed,
     * including null.
     */
    override fun getReportCustomProperties(properties: ReportProperties?): ReportCustomProperties {
        val customProperties = ReportCustomProperties()
        customProperties.loadFromCacheIfAvailable = false
        return customProperties
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        fragmentView: View,
        reportFragmentHelper: ReportFragmentHelper
    ) {}

    /**
     * rootView may be null and is forwarded as is; the activity given at construction supplies the
     * context for the height setup.
     */
    override fun onFragmentViewCreated(fragmentView: View, rootView: ViewGroup?) {
        ZCReportUIUtil.configureEmbedPageFragmentContainerHeightIfUnavailable(
            activity,
            fragmentView,
            rootView
        )
    }

    override fun toggleOfflineAndOnlineMode(isOfflineMode: Boolean, isOnlineMode: Boolean) {}
}

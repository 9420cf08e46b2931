/*
 * Container UI helper for report fragments shown inside an activity. Unlike the embedded variant,
 * it keeps no activity reference and returns ReportCustomProperties with their defaults, so
 * loadFromCacheIfAvailable is left as that class sets it. Every filter, title, menu and
 * offline/online hook leaves the UI as it is.
 */
package com.zoho.creator.ui.report.base.container

import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.interfaces.OnCustomFilterListener
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

class ReportFragmentToActivityContainerUIBuilderHelperImpl :
    ReportFragmentContainerUIBuilderHelper<ReportCustomProperties> {

    override fun setCustomFilterView(zcReport: ZCReport, listener: OnCustomFilterListener) {
    }

    override fun removeCustomFilterView(zcReport: ZCReport) {

    }

    override fun configureTitleView(titleStr: String) {

    }

    /**
     * A fresh default instance is created per call; the properties argument, which may be null, is
     * never read.
     */
    override fun getReportCustomProperties(properties: ReportProperties?): ReportCustomProperties {
        return ReportCustomProperties()
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        fragmentView: View,
        reportFragmentHelper: ReportFragmentHelper
    ) {

    }

    override fun toggleOfflineAndOnlineMode(isOfflineMode: Boolean, isOnlineMode: Boolean) {

    }


}

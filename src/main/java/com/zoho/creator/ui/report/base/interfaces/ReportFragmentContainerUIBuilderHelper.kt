/*
 * Declares the callbacks that the UI hosting a report fragment implements: building the options
 * menu from the application, component, optional report and a ReportFragmentHelper, setting the
 * title, switching offline and online mode, and adding or removing a custom filter view. The type
 * parameter is declared out, so an implementation producing a subtype of ReportCustomProperties
 * can be used where the base type is expected.
 */
package com.zoho.creator.ui.report.base.interfaces

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.ReportCustomProperties

interface ReportFragmentContainerUIBuilderHelper<out customProperties : ReportCustomProperties> {

    fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater,
                            zcApplication: ZCApplication, zcComponent: ZCComponent, zcReport: ZCReport?,
                            deviceConfig:View,reportFragmentHelper: ReportFragmentHelper)
    /**
     * Both the argument and the result are nullable, so callers must cope with receiving no custom
     * properties.
     */
    fun getReportCustomProperties(reportProperties: ReportProperties?) : customProperties?

    fun toggleOfflineAndOnlineMode(isOfflineEnabled: Boolean, isPullToRefreshSupported:Boolean)
    /**
     * The default body does nothing, so implementers override it only when they need to adjust the
     * created fragment view.
     */
    fun onFragmentViewCreated(fragmentView: View, container: ViewGroup?){}
    fun configureTitleView(title: String)

    fun removeCustomFilterView(zcReport: ZCReport)
    fun setCustomFilterView(zcReport: ZCReport, onCustomFilterClicked: OnCustomFilterListener)
}

/*
 * Tells the report framework how to open a map report: through ReportActivity, showing a
 * GoogleMapReportFragment.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.interfaces.MapReportInterface

class MapReportInterfaceImpl : MapReportInterface {
    override fun getIntentClass(): Class<*> = ReportActivity::class.java

    /**
     * Ignores the component type and returns a new fragment on each call.
     */
    override fun getFragment(zcComponentType: ZCComponentType): ReportBaseFragment<*> {
        return GoogleMapReportFragment()
    }
}

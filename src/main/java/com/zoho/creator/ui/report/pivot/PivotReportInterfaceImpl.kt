/*
 * Supplies the pivot report screen: a new PivotReportFragment for any component type, hosted by
 * ReportActivity.
 */
package com.zoho.creator.ui.report.pivot

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.interfaces.PivotReportInterface

class PivotReportInterfaceImpl : PivotReportInterface{
    /**
     * The type argument is not used.
     */
    override fun getFragment(type: ZCComponentType): ReportBaseFragment<*> {
        return PivotReportFragment()
    }

    override fun getIntentClass(): Class<*> {
        return ReportActivity::class.java
    }
}

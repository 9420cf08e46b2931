/*
 * Answers the report module for list reports. The activity is always ReportActivity.
 * getFragmentNew gives the table view only when asked for a grid. Every other call gives the list
 * fragment, and the component type and isEmbedded never change the result.
 */
package com.zoho.creator.ui.report.listreport

import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface

/**
 * Gives list-type reports their fragments: the table view for reports laid out as a grid, the
 * list otherwise. They open in the report activity.
 */
class ListReportHelperImpl : ListReportInterface {

    override fun getIntentClass(): Class<*> {
        return ReportActivity::class.java
    }

    /**
     * Always the list fragment, even for a report laid out as a grid.
     */
    override fun getFragment(componentType: ZCComponentType): ReportBaseFragment<*> {
        return ListReportFragment()
    }

    override fun getFragmentNew(componentType: ZCComponentType, isGridView: Boolean, isEmbedded: Boolean): Fragment {
        return if (isGridView) TableViewFragment() else ListReportFragment()
    }

    /** List reports keep no link name error state of their own. */
    override fun setAndExecuteLinkNameError(taskInvoker: ZCTaskInvoker, linkNameError: String): Boolean {
        return false
    }
}

package com.zoho.creator.ui.report.base.interfaces

import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.base.ZCTaskInvoker

/**
 * Supplies the fragments of list-type reports (list, grid, summary, spreadsheet).
 */
interface ListReportInterface : ReportBaseInterface {
    /**
     * isGridView picks the table layout; isEmbedded marks a report shown inside another component.
     */
    fun getFragmentNew(componentType: ZCComponentType, isGridView: Boolean, isEmbedded: Boolean): Fragment?

    /**
     * Returns true when the invoker is a list report that took the link name error state.
     */
    fun setAndExecuteLinkNameError(taskInvoker: ZCTaskInvoker, linkNameError: String): Boolean
}

/*
 * Supplies the kanban report's entry points: getFragment returns a new KanbanReportFragment for
 * any component type passed, and getIntentClass names ReportActivity as the host activity.
 */
package com.zoho.creator.ui.report.kanban

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.interfaces.KanbanReportInterface

class KanbanReportInterfaceImpl : KanbanReportInterface {
    override fun getFragment(type: ZCComponentType): ReportBaseFragment<*> {
        return KanbanReportFragment()
    }

    override fun getIntentClass(): Class<*> {
        return ReportActivity::class.java
    }
}

/*
 * Extends the generic report container UI helper, typed to kanban custom properties, with one
 * callback that receives a Resource status update.
 */
package com.zoho.creator.ui.report.kanban

import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

interface KanbanReportFragmentContainerUIBuilderHelper : ReportFragmentContainerUIBuilderHelper<KanbanReportCustomProperties> {
    fun onResourceStatusUpdate(resource: Resource<*>)
}

/*
 * Lists what Kanban column code needs from its host: the action handler, container fragment and
 * record layout builder, a check and handler for starting a drag, and a load-more request for a
 * given ZCKanbanColumn.
 */
package com.zoho.creator.ui.report.kanban

import android.view.View

import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

interface KanbanColumnHelper {

    fun getReportActionHandler(): ReportActionHandler

    fun getContainerFragment(): ZCFragment

    fun onStartDrag(moveView: View, kanbanColumnFragment: KanbanColumnFragment)

    fun canStartDrag(): Boolean

    fun loadMoreKanbanColumns(zcKanbanColumn: ZCKanbanColumn)

    fun getRecordItemLayoutBuilder(): RecordItemLayoutBuilder
}

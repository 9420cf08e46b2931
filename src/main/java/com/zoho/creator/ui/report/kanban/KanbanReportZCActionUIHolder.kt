/*
 * Kanban subclass of ZCActionUIHolder that adds no members and passes the action, its record ids
 * and an optional result straight to the base constructor.
 */
package com.zoho.creator.ui.report.kanban

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder

class KanbanReportZCActionUIHolder(action: ZCAction,
                                   recordIds: List<String>,
                                   result: ZCActionResult?) : ZCActionUIHolder(action, recordIds, result)

package com.zoho.creator.ui.report.base.actions

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord

/**
 * UIHolder действия для отчета-списка.
 *
 * [refreshedRecords] — записи, обновленные после выполнения действия, либо null.
 */
class ListReportZCActionUIHolder(
    action: ZCAction,
    recordIds: List<String>,
    actionResult: ZCActionResult?
) : ZCActionUIHolder(action = action, recordIds = recordIds, actionResult = actionResult) {
    /**
     * Stays null until someone assigns it, so readers must treat null as no refreshed records
     * supplied.
     */
    var refreshedRecords: List<ZCRecord>? = null
}

/*
 * Holds a summary report action with its record ids and result, adding refreshedRecords, which
 * starts out null.
 */
package com.zoho.creator.ui.report.base.actions

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord

/**
 * UIHolder действия для сводного отчета, аналогичный ListReportZCActionUIHolder.
 */
class SummaryZCActionUIHolder(
    action: ZCAction,
    recordIds: List<String>,
    actionResult: ZCActionResult?
) : ZCActionUIHolder(action = action, recordIds = recordIds, actionResult = actionResult) {
    /**
     * Anyone can read this, but only this class can assign it, and it stays null until then.
     */
    var refreshedRecords: List<ZCRecord>? = null
        private set
}

/*
 * Intercepts report actions on a record summary so that deleting or duplicating a single record
 * first asks for confirmation. Other actions return false and are left to the caller.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.DialogInterface
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientInterceptor
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper

class ReportActionClientInterceptorForSummary(
    private val activity: ZCBaseActivity,
    private val report: ZCReport,
    private val clientUIHelper: ReportActionClientUIHelper
) : ReportActionClientInterceptor {
    /**
     * A true result means this interceptor took the action. Example: DELETE with one record
     * returns true and shows a dialog, while DELETE with two records returns false.
     */
    override fun handleAction(action: ZCAction, records: List<ZCRecord>): Boolean {
        if ((action.type == ZCActionType.DELETE || action.type == ZCActionType.DUPLICATE) && records.size == 1) {
            // The confirmation text is built from the report, using the delete or the duplicate
            // string as the action type requires.
            val message = ZCViewUtil.getMessage(
                activity,
                report,
                if (action.type == ZCActionType.DELETE) R.string.recordsummary_deleteconfirmation else R.string.recordsummary_duplicate_confirmation,
                true,
                null
            )
            val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                activity, "", message, activity.resources.getString(R.string.ui_label_ok)
            )
            alertDialog.setOnDismissListener {
            }
            // The positive button runs the action asynchronously through clientUIHelper and then
            // dismisses; the negative button only dismisses, so the action never runs. These
            // listeners replace the buttons' own handling, so each one dismisses explicitly.
            ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener {
                    clientUIHelper.executeReportActionAsync(action, records)
                    alertDialog.dismiss()
                }
            ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener {
                    alertDialog.dismiss()
                }
            return true
        }
        return false
    }

    /**
     * Actions given without records are never intercepted.
     */
    override fun handleAction(action: ZCAction): Boolean = false
}

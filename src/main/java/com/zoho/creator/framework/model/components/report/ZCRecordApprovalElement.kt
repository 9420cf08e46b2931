/*
 * Holds one record's approval data: approve and reject button labels, form name, recall,
 * completion and permission flags, approval history, and the record's values with their fields.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.components.form.ZCField

class ZCRecordApprovalElement(
    recId: String,

    val approveButtonDisplayName: String,

    val rejectButtonDisplayName: String,

    approvalRequestedBy: String,

    val formDisplayName: String,

    formLinkName: String,

    val isRecallEnabled: Boolean,

    val isApprovalFinished: Boolean,

    val isApproveAllowed: Boolean,

    val recordApprovalHistoryList : List<ZCRecordApprovalHistory>,

    val values: List<String>,

    val fields: List<ZCField>

) {}

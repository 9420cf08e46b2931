/*
 * Screens call init with the application, form, record and approval ids, then getApprovalDetails
 * or executeApprovalAction; each runs its framework call through executeAsync in viewModelScope,
 * keeps the result in a public field and sets asyncStatus to 2 so observers read that field.
 */
package com.zoho.creator.a

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalElement
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalHistory
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.executeAsync
import kotlinx.coroutines.launch

/**
 * One record's approval, shared by the approval summary and review screens of an activity: its
 * details (state 1001) and the approve, reject or recall action on it (state 1002). asyncStatus
 * turns 2 when a request has finished.
 */
class ApprovalDetailsViewModel : ViewModel() {

    /**
     * setValue notifies observers even when the value is already 2, so each finished request is
     * seen.
     */
    val asyncStatus = MutableLiveData<Int>()
    /**
     * Not changed here; callers set it to 1001 or 1002 to tell which result asyncStatus refers to.
     */
    var state = 0
    var recordApprovalElement: ZCRecordApprovalElement? = null
    /**
     * These lists are not filled by this class; the screens set and read them.
     */
    var approvalRecordValues: List<String>? = null
    var approvalRecordFields: List<ZCField>? = null
    var recordApprovalHistoryList: List<ZCRecordApprovalHistory>? = null
    var response: ZCActionResult? = null

    private var zcApplication: ZCApplication? = null
    private var formLinkName: String? = null
    private var recordId: String? = null
    private var approvalId: String? = null

    fun init(zcApplication: ZCApplication, formLinkName: String, recordId: String, approvalId: String) {
        this.zcApplication = zcApplication
        this.formLinkName = formLinkName
        this.recordId = recordId
        this.approvalId = approvalId
    }

    fun getApprovalDetails(context: Context, properties: AsyncProperties) {
        // Without init this returns and no request runs, so asyncStatus stays unchanged.
        val application = zcApplication ?: return
        viewModelScope.launch {
            recordApprovalElement = executeAsync(context, properties) {
                ZOHOCreator.getApprovalDetails(application, recordId, approvalId, null)
            }
            // Runs on the main thread after executeAsync returns, as setValue requires.
            asyncStatus.value = 2
        }
    }

    /**
     * [action] is approved, rejected or recalled. The framework's action request carries no
     * comment, so [comment] is not sent.
     */
    fun executeApprovalAction(context: Context, properties: AsyncProperties, action: String, comment: String) {
        val application = zcApplication ?: return
        // Cleared first so an earlier action's result is not read while this one runs.
        response = null
        viewModelScope.launch {
            response = executeAsync(context, properties) {
                ZOHOCreator.approvalActionOnRecord(application, recordId, approvalId, null, action)
            }
            asyncStatus.value = 2
        }
    }
}

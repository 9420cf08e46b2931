/*
 * A mutable result of a submit or an action, filled in field by field after it is constructed.
 * error and isError name one flag, because error's accessors only read and write isError. The
 * JvmName-renamed property accessors leave getStatus, isError, setError and setMainErrorMessage
 * free for the explicit functions, which Java callers use.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.RecordActionResult
import com.zoho.creator.framework.model.workflow.Task

/** What the server answered to a submit or an action, with what its scripts asked for. */
class ZCActionResult {
    @get:JvmName("statusProp")
    var status = ""
    @get:JvmName("isErrorProp")
    @set:JvmName("isErrorProp")
    var isError = false

    /**
     * An alias with no storage of its own: setting error sets isError, and reading it reads
     * isError.
     */
    var error: Boolean
        @JvmName("errorProp") get() = isError
        @JvmName("errorProp") set(value) {
            isError = value
        }
    @set:JvmName("mainErrorMessageProp")
    var mainErrorMessage = ""
    /**
     * Stays -1 until a record id is set.
     */
    var successRecordID = -1L
    var successLookUpChoiceValue: ZCChoice? = null
    var actionsSuccessMessage: String? = null
    var actionsSuccessMessageDuration = 0
    var infoValues: List<String> = ArrayList()
    var openUrlValue: String? = null
    var openUrlWindowType: ZCOpenUrl.WindowType? = null
    var openUrlIframeName: String? = null
    var openURLValueForCustomAction = ""
    var paymentURL: String? = null
    var paymentErrorMessage: String? = null
    var connectionsTaskActions: List<Task>? = null
    var recordActionResults: List<RecordActionResult> = ArrayList()
    val openUrlList: MutableList<ZCOpenUrl> = ArrayList()

    /**
     * Appends, so URLs from several calls build up in the order they arrive. openUrlList is a val,
     * so the list object is never replaced.
     */
    fun addOpenUrlList(openUrls: List<ZCOpenUrl>) {
        openUrlList.addAll(openUrls)
    }

    fun getStatus(): String {
        return status
    }

    fun isError(): Boolean {
        return isError
    }

    fun setError(isError: Boolean) {
        this.isError = isError
    }

    fun setMainErrorMessage(mainErrorMessage: String) {
        this.mainErrorMessage = mainErrorMessage
    }
}

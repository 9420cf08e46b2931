/*
 * Handles taps on a dialog's success button by working through pending follow-ups one tap at a
 * time: queued UI tasks first, then queued open-URL actions, then a final report to the callback.
 * Each task is popped from the head and shown with this same listener, so the next tap resumes
 * from the shortened list.
 */
package com.zoho.creator.ui.report.base

import android.view.View

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.workflow.Task
import com.zoho.creator.ui.base.OpenUrlActionResult
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment

import kotlin.jvm.internal.Ref

class DialogSuccessBtnClickListener(private val uiTasksOrder: MutableList<Task>?, private val activity: ZCBaseActivity, private val fragment: ZCFragment?, private val methodCallback: ZCReportUIUtil.HandleActionHandlingCallback, private val openUrlList: Ref.ObjectRef<MutableList<ZCOpenUrl>?>, private val isFullyErrorResponse: Boolean) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (uiTasksOrder!!.size > 0) {
            ZCReportUIUtil.handleUIForTaskAction(activity, fragment, uiTasksOrder.removeAt(0), this)
        } else {
            val isFromHTMLView = methodCallback.isFromHtmlView()
            if (openUrlList.element != null && openUrlList.element!!.size > 0) {
                methodCallback.beforeExecutingOpenUrl()
                val openUrlObj = openUrlList.element!!.removeAt(0)
                // Only the first URL opens per tap; the remaining list is passed along to openUrl.
                val openUrlActionResult = ZCBaseUtil.openUrl(openUrlObj.openUrlValue, activity, null, openUrlObj.openUrlWindowType, openUrlObj.openUrlWindowName, 21, false, null, isFromHTMLView, fragment, openUrlList.element, false)
                var urlExecuted = true
                // NOT_FOUND and URLS_EXECUTED_IN_IFRAME both report the URL as not executed.
                if (openUrlActionResult.status == OpenUrlActionResult.Status.NOT_FOUND || openUrlActionResult.status == OpenUrlActionResult.Status.URLS_EXECUTED_IN_IFRAME) {
                    urlExecuted = false
                }
                methodCallback.onSuccessBtnClick(isFullyErrorResponse, urlExecuted)
            } else {
                // With nothing left to open, urlExecuted is reported as false.
                methodCallback.onSuccessBtnClick(isFullyErrorResponse, false)
            }
        }
    }
}

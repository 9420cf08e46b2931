/*
 * Uploads a screen recording together with issue details built from the account spinner. It turns
 * the outcome into an UploadResult: Success carries the feedback link and Failure carries the
 * Quartz error code.
 */
package com.zoho.apptics.feedback.ui

import app.logging.ZennonixLogger
import com.zoho.quartz.Quartz
import com.zoho.quartz.core.exception.QuartzException
import com.zoho.quartz.ui.helper.QuartzVideoHelper
import androidx.appcompat.widget.AppCompatSpinner
import kotlinx.coroutines.CoroutineScope
import com.zoho.apptics.feedback.data.IZAFeedbackAttachment

class SubmitRecordingCoroutine(private val activity: IZAFeedbackActivity, private val helper: QuartzVideoHelper, private val attachment: IZAFeedbackAttachment?,
                               private val spinner : AppCompatSpinner): suspend CoroutineScope.() -> IZAFeedbackActivity.UploadResult {

    override suspend fun invoke(p1: CoroutineScope): IZAFeedbackActivity.UploadResult {

        return try {
            // The attachment is cast to VideoAttachment, so it has to be a video attachment. Only
            // QuartzException is caught below; any other exception reaches the caller.
            val timelineModel  = helper.getTimelineModel((attachment as IZAFeedbackAttachment.VideoAttachment).getRecordingResult())
            val issueInfo = activity.viewModel.buildIssueInfo(spinner)
            val result = Quartz.uploadRecordingAndSubmitIssue(
                activity, timelineModel, issueInfo
            )
            IZAFeedbackActivity.UploadResult.Success(result.feedbackLink)

        } catch (e : QuartzException){
            ZennonixLogger.logError("Zennonix Debug", e)
            IZAFeedbackActivity.UploadResult.Failure(e.errorCode)
        }
    }

}

/*
 * Sends a bug report or feedback from the app's own code through FeedbackController and hands the
 * outcome back through two listener objects. sendSupportTicket first checks that the core is
 * initialized, then builds the report from the message, the ticket type, a small JSON holding the
 * follow-up flag, the current orientation and screen, and passes it with the attachments to the
 * controller. The controller's callback is posted to the main looper, so the listeners always run
 * on the main thread.
 */
package com.zoho.zanalytics

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.feedback.FeedbackController
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Sends the app's own bug reports and feedback through the feedback module, the same way the
 * feedback screen does.
 */
object SupportSDK {

    /**
     * The ticket kind; value is the type the feedback report carries.
     */
    enum class Type(val value: String) {
        BUG("0"),
        FEEDBACK("1")
    }

    /**
     * The outcome reaches status, and each attachment's outcome reaches attachmentStatus, on the
     * main thread.
     */
    @JvmStatic
    fun sendSupportTicket(
        type: Type,
        message: String,
        includeLogs: Boolean,
        includeDiagnostics: Boolean,
        followUpRequired: Boolean,
        attachments: ArrayList<Uri>,
        status: SupportStatus,
        attachmentStatus: AttachmentStatus
    ) {
        // Created before the initialization check so that the early failure and the later callback
        // both reach the listeners through the same main-thread queue.
        val mainThread = Handler(Looper.getMainLooper())
        if (!Zennonix.isInitialized()) {
            // Posted rather than called directly, so even this immediate failure arrives after
            // sendSupportTicket has returned, as a real outcome does.
            mainThread.post { status.onFailure() }
            return
        }
        // category takes the enum's name (BUG or FEEDBACK) while type takes its value, and the
        // screen name is empty when the controller holds no current activity.
        FeedbackController.sendFeedback(
            feedbackMessage = message,
            feedbackTitle = null,
            category = type.name,
            additionalInfo = JSONObject().put("followuprequired", followUpRequired).toString(),
            orientation = ZennonixFeedbackModuleImpl.deviceMetaInfo.orientation.value.toString(),
            screenName = FeedbackController.currentActivity?.localClassName ?: "",
            type = type.value,
            source = "0",
            includeLogs = includeLogs,
            includeDiagnostics = includeDiagnostics,
            attachmentsUri = attachments,
            quartzId = null,
            callback = { sent ->
                mainThread.post {
                    // sent is compared with true because it may be null, and null counts as
                    // failure; every attachment then gets the same outcome as the whole report,
                    // identified by its Uri string.
                    if (sent == true) {
                        status.onSuccess()
                        attachments.forEach { attachmentStatus.onSuccess(it.toString()) }
                    } else {
                        status.onFailure()
                        attachments.forEach { attachmentStatus.onFailure(it.toString()) }
                    }
                }
            }
        )
    }
}

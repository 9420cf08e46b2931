/*
 * Runs the feedback flow: it opens the feedback and image-annotation screens, captures
 * screenshots, and turns a user report into a stored and sent feedback record. Device state,
 * context, preferences and the storage repository all come from ZennonixFeedbackModuleImpl, held
 * as feedbackModule. sendFeedback gathers optional diagnostics and logs from
 * DiagnosticsLogCollector, builds a JSON payload and saves it through feedbackRepository. It then
 * hands the saved row id to a WorkManager job and sends at once only when enqueueing fails.
 * Settings backed by SharedPreferences are read on every access, so they always reflect the latest
 * stored value.
 */
package app.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Parcelable
import android.util.DisplayMetrics
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.logging.AppLogger
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import com.zoho.zennonix.feedback.SendFeedbackWorker
import com.zoho.zennonix.feedback.ui.IZAFeedbackActivity
import com.zoho.zennonix.feedback.ui.IZAImageAnnotationActivity
import com.zoho.quartz.core.model.RecordingResult
import feedback.FeedbackFailure
import feedback.UserDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

object FeedbackController {

    fun openFeedbackScreen(activity: Activity) {
        startFeedbackActivity(activity, "0")
    }

    @JvmStatic
    var feedbackCallback: DrawCallback? = null

    @JvmStatic
    var onSendListener: DrawCallback? = null

    private var defaultOrientation: Int =
        FeedbackDefaults.orientation
    private val feedbackModule : ZennonixFeedbackModule = ZennonixFeedbackModuleImpl

    val currentActivity: Activity?
        get() = feedbackModule.activity

    val context: Context
        get() = feedbackModule.moduleContext

    val preferences: SharedPreferences
        get() = feedbackModule.preferences

    val feedbackRepository: UserDataStore
        get() = feedbackModule.feedbackManager


    /** Row id of the last stored feedback */
    var feedbackRowId = -1

    @JvmStatic
    var sendHandler : ((RecordingResult, File) -> Unit)? = null

    @JvmStatic
    var onDismissAction: ErrorCallback? = null

    /**
     * Default error callback that does nothing and yields null.
     */
    var defaultAction: ErrorCallback = {
        null
    }

    var isFeedbackEnabled : Boolean = false

    @JvmStatic
    var isShakeForFeedbackEnabled = true

    @JvmStatic
    var isScreenshotPopupEnabled = true

    /**
     *  Flag for "Do not show it again" of the shake popup
     */
    var isShakePopupSuppressed: Boolean
        get() {
            // Defaults to true when the key was never written, so the popup counts as suppressed
            // until a value is stored.
            return preferences.getBoolean("dontShowShakePopUp", true)
        }
        set(value) {
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the getter called in the log line already returns the new value.
            preferences.edit().putBoolean("dontShowShakePopUp", value).apply()
            AppLogger.debug("ZennonixFeedback - Updated isShakeForFeedbackEnabled: $isShakePopupSuppressed")
        }

    @JvmStatic
    var isIgnoreShake = false

    @JvmStatic
    var isPaused = false

    val maxAttachmentCount = 3

    val isAnonymousAlertByDefault: Boolean
        get() {
            // A missing key means false here, while for isAnonymousAlertPopup below a missing key
            // means true.
            return preferences.getBoolean("anonymousAlertByDefault", false)
        }

    val isAnonymousAlertPopup: Boolean
        get() {
            return preferences.getBoolean("anonymousAlertPopup", true)
        }

    var isShowRatingPrompt = true

    internal val feedbackRowIdKey = "feedbackRowId"

    val shakeThreshold = 1.5f

    fun startFeedbackActivity(
        activity: Activity,
        source: String,
        defaultFeedbackMessage: String? = null,
        result: RecordingResult? = null
    ) {
        // All extras except the recording are Strings, such as orientation as text and type "1",
        // so a reader must use the String getters for them.
        val intent = Intent(activity, IZAFeedbackActivity::class.java).apply {
            // Falls back to an empty name when no current activity is available.
            putExtra("previousScreenName", currentActivity?.localClassName ?: "")
            putExtra("orientation", feedbackModule.deviceMetaInfo.orientation.value.toString())
            putExtra("source", source)
            putExtra("type", "1")
            defaultFeedbackMessage?.let {
                putExtra("defaultFeedbackMessage", it)
            }
            result?.let {
                // The cast throws ClassCastException if the RecordingResult passed in is not
                // Parcelable.
                putExtra("recordingResult", result as Parcelable)
            }
        }
        activity.startActivity(intent)
        currentActivity?.apply { }
    }

    fun captureScreenshot(activity: Activity): File? {
        val result = runCatching {
            val displayMetrics = DisplayMetrics()
            // The bitmap matches the full default display in pixels; for example 1080x2400 in
            // ARGB_8888 takes 1080*2400*4 bytes, about 10.4 MB.
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val bitmap = Bitmap.createBitmap(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val rootView = activity.window.decorView.rootView
            rootView.draw(canvas)
            // One fixed cache file name is used, so each capture overwrites the previous
            // screenshot.
            val file = File(context.cacheDir, "ZohoZennonixReportBug.png")

            val fileOutputStream = FileOutputStream(file)
            // The quality value 100 has no effect because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            file
        }
        // Any failure while drawing or writing is logged with its stack trace, and the method then
        // returns null instead of throwing.
        result.exceptionOrNull()?.let { e ->
            AppLogger.error("ZennonixFeedback: \n${e.stackTraceToString()}")
        }
        return result.getOrNull()
    }

    fun sendFeedback(
        feedbackMessage: String,
        feedbackTitle: String?,
        category: String?,
        additionalInfo: String?,
        orientation: String,
        screenName: String,
        type: String,
        source: String,
        includeLogs: Boolean,
        includeDiagnostics: Boolean,
        attachmentsUri: ArrayList<Uri>,
        quartzId: String?,
        callback: DrawCallback?
    ) {
        var diagnosticsBuilder: StringBuilder? = null
        var logsBuilder: StringBuilder? = null

        if (includeDiagnostics) {
            AppLogger.debug("ZennonixFeedback - Include Diagnostics was enabled.")

            diagnosticsBuilder = StringBuilder()

            // A header entry gets a "------" suffix on its own line, and every entry ends with a
            // newline.
            for (diagnostic in DiagnosticsLogCollector.diagnostics) {
                diagnosticsBuilder.append(diagnostic.text)

                if (diagnostic.isHeader) {
                    diagnosticsBuilder.append("------")
                }

                diagnosticsBuilder.append("\n")
            }
        }

        if (includeLogs) {
            AppLogger.debug("ZennonixFeedback - Include Logs was enabled.")

            logsBuilder = StringBuilder()

            for (log in DiagnosticsLogCollector.logs) {
                logsBuilder.append(log.text).append("\n")
            }
        }

        // Counts included sections, not content: a builder exists whenever its flag is set, even
        // if empty, so includeLogs=true with includeDiagnostics=false gives 1 and both true give
        // 2.
        var numberOfLogs = 0

        if (logsBuilder != null) {
            ++numberOfLogs
        }

        if (diagnosticsBuilder != null) {
            ++numberOfLogs
        }

        val feedInfo = JSONObject()
        feedInfo.put("report", feedbackMessage)
        feedInfo.put(
            "networkstatus",
            feedbackModule.deviceMetaInfo.networkStatus
        )
        feedInfo.put(
            "networkbandwidth",
            0
        )
        feedInfo.put("orientation", orientation)
        feedInfo.put(
            "battery",
            feedbackModule.deviceMetaInfo.batteryLevel
        )
        feedInfo.put("edge", feedbackModule.deviceMetaInfo.edgeStatus)
        feedInfo.put(
            "ram",
            feedbackModule.deviceMetaInfo.totalRam
        )
        feedInfo.put("screenname", screenName)
        feedInfo.put(
            "sessionstarttime",
            feedbackModule.deviceMetaInfo.sessionStartTime
        )
        feedInfo.put("attachmentcount", attachmentsUri.size)
        feedInfo.put("logfilecount", numberOfLogs)
        feedInfo.put("tag", "")
        feedInfo.put("type", type)
        feedInfo.put("source", source)
        // The timestamp is taken when the payload is built, before saving or sending.
        feedInfo.put("happendat", getCurrentTimeMillis())

        // With no quartzId the key is left out entirely rather than set to null.
        if (quartzId != null) {
            feedInfo.put("quartzid", quartzId)
        }

        // A new IO scope is created on each call and not kept or cancelled here, so the save and
        // send run on after the calling screen is gone.
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            // Storing first gives the worker a row to load by id; the id also lands in the shared
            // feedbackRowId field, so overlapping sends leave whichever save finished last.
            feedbackRowId = feedbackRepository.saveFeedback(
                feedInfo.toString(),
                feedbackTitle,
                category,
                additionalInfo,
                logsBuilder,
                diagnosticsBuilder,
                attachmentsUri
            )

            AppLogger.debug("ZennonixFeedback - Feedback Row ID: $feedbackRowId")

            val isEnqueued = scheduleSendWorker(feedbackRowId)

            // Success is reported as soon as the work is queued, not when it is delivered, and the
            // callback runs on an IO dispatcher thread.
            if (isEnqueued) {
                callback?.invoke(true)
                return@launch
            }

            // The work could not be enqueued, so try to send right away
            val result = feedbackRepository.sendFeedback(
                feedInfo.toString(),
                feedbackTitle,
                category,
                additionalInfo,
                logsBuilder,
                diagnosticsBuilder,
                attachmentsUri
            )

            // The stored row is removed only after a successful direct send; a failure leaves it
            // stored.
            if (result is FeedbackFailure) {
                AppLogger.debug("ZennonixFeedback - Failed to send feedback instantly.")
                AppLogger.error("ZennonixFeedback - $result")
                callback?.invoke(false)
            } else {
                AppLogger.debug("ZennonixFeedback - Feedback sent successfully.")

                callback?.invoke(true)
                feedbackRepository.removeFeedback(feedbackRowId)
            }
        }
    }

    fun openImageAnnotation(activity: Activity, imageUri: Uri, fileName: String) {
        val intent = Intent(activity, IZAImageAnnotationActivity::class.java).apply {
            // The image travels as the intent data, while orientation, source and type go in as
            // Ints here, unlike the String extras of startFeedbackActivity, and attachmentPosition
            // is -1.
            data = imageUri
            putExtra("attachmentPosition", -1)
            putExtra("fileName", fileName)
            putExtra("previousScreenName", currentActivity?.localClassName ?: "")
            putExtra("orientation", feedbackModule.deviceMetaInfo.orientation.value)
            putExtra("source", 1)
            putExtra("type", 0)
        }
        activity.startActivity(intent)
        AppLogger.debug("ZennonixFeedback - Open Bug Reporter.")
    }

    internal enum class FeedbackKind {
        FEEDBACK,
        BUG
    }

    /**
     * Returns true only when the request was handed to WorkManager; sendFeedback treats false as
     * the cue to send directly.
     */
    private fun scheduleSendWorker(feedbackRowId: Int): Boolean {
        try {
            // The worker gets only the row id under feedbackRowIdKey, so the record must already
            // be saved; the job waits for a connected network and a battery that is not low, and
            // retries back off exponentially from 30 minutes.
            val inputData = Data.Builder()
                .putInt(feedbackRowIdKey, feedbackRowId)
                .build()

            // Constraints for the work request
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Create work request
            val sendFeedbackRequest =
                OneTimeWorkRequest.Builder(SendFeedbackWorker::class.java)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                    .build()

            // Enqueue work request
            WorkManager.getInstance(context)
                .enqueue(sendFeedbackRequest)

            AppLogger.debug("ZennonixFeedback - Enqueue the WorkManager.")

            return true

        } catch (error: Error) {
            // Catching Error keeps an Error thrown while building or enqueueing from escaping the
            // coroutine; it is logged and false is returned.
            AppLogger.debug("ZennonixFeedback - Failed to enqueue the WorkManager.")
            AppLogger.error("ZennonixFeedback:\n${error.stackTraceToString()}")
        } catch (error: IllegalStateException) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager is not
            // initialized, which also leads to the direct-send fallback.
            AppLogger.debug("ZennonixFeedback - Failed to enqueue the WorkManager.")
            AppLogger.error("ZennonixFeedback:\n${error.stackTraceToString()}")
        }

        return false
    }
}

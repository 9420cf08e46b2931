/*
 * Acts as the entry point of the in-app feedback module: it holds the module's switches, opens the
 * feedback and image annotation screens, captures screenshots and queues reports for sending.
 * sendFeedback gathers optional logs and diagnostics and builds a JSON description of the report
 * and device state. In a coroutine it then saves everything through the repository, stores the
 * returned row id in feedbackRowId and hands that id to enqueueWorker. enqueueWorker schedules
 * SendFeedbackWorker with the row id as input; if WorkManager cannot be obtained, it can start
 * SendFeedbackForegroundService, which reads the same feedbackRowId field. Pop-up flags live in
 * the shared preferences file named feedback_settings.
 */
package com.zoho.zennonix.feedback

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zoho.zennonix.feedback.ui.ZennonixFeedbackActivity
import com.zoho.zennonix.feedback.ui.ZennonixImageAnnotationActivity
import component.ModuleComponent
import core.AppModule
import core.Utils
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.Logger
import org.json.JSONObject
import provider.FeedbackComponent
import store.FeedbackRepository
import support.LogCollector

object ZennonixFeedback : AppModule() {

    @JvmStatic
    var feedbackPreferences: ((Any?) -> Unit)? = null
        private set
    @JvmStatic
    var feedbackLogger: ((Any?) -> Unit)? = null
        private set
    @JvmStatic
    var feedbackCallback: (() -> Unit)? = null
        private set

    @JvmStatic
    var diagnosticsEnabled = false
        private set
    @JvmStatic
    var logsEnabled = false
        private set

    private var autoSendEnabled = true
    private var screenshotEnabled = true
    private var feedbackEnabled = true
    /**
     * Id of the saved row the foreground service sends; it starts at -1, is set after each save in
     * sendFeedback and is returned to -1 by the service after a successful send.
     */
    var feedbackRowId = -1
    var imageScale = 1.5f
        private set
    var maxAttachmentCount = 3
        private set
    /**
     * Looked up on each access rather than cached in a field.
     */
    val preferences: SharedPreferences
        get() = getSharedPreferences("feedback_settings")

    val feedbackRowIdKey = "feedbackRowId"
    private var shakeDetectionActive = false
    val smallIconRes: Int = R.drawable.feedback_notification_icon
    /**
     * With feedbackEnabled false the module exposes no component.
     */
    override val component: ModuleComponent?
        get() = if (feedbackEnabled) FeedbackComponent.getInstance() else null

    val repository: FeedbackRepository
        get() = getFeedbackRepository()
    val currentActivity: Activity?
        get() = getForegroundActivity()

    override val feature: AppModule.Feature = AppModule.Feature.IN_APP_FEEDBACK

    override fun onInit() {}

    override fun getActivityCallbacks(): Nothing? = null

    override fun getFragmentCallbacks(): Nothing? = null

    /**
     * Reads the stored flag, which defaults to true when it has never been written.
     */
    val shouldShowAnonymousAlert: Boolean
        get() = preferences.getBoolean("anonymousAlertPopup", true)

    /**
     * Returns the value stored under dontShowShakePopUp, which is true until setDontShowShakePopUp
     * writes it.
     */
    val shouldShowShakePopUp: Boolean
        get() = preferences.getBoolean("dontShowShakePopUp", true)

    fun isShakeDetectionActive(): Boolean = shakeDetectionActive

    fun setShakeDetectionActive(value: Boolean) {
        shakeDetectionActive = value
    }

    fun setDontShowShakePopUp(value: Boolean) {
        preferences.edit().putBoolean("dontShowShakePopUp", value).apply()
        Logger.debug(
            "ZennonixFeedback - Updated isShakeForFeedbackEnabled: ${shouldShowShakePopUp}",
        )
    }

    @JvmStatic
    fun setAutoSendEnabled(boolean: Boolean) {
        autoSendEnabled = boolean
    }

    @JvmStatic
    fun setScreenshotEnabled(boolean: Boolean) {
        screenshotEnabled = boolean
    }

    @JvmStatic
    fun isAutoSendEnabled(): Boolean{
        return autoSendEnabled
    }

    @JvmStatic
    fun isScreenshotEnabled(): Boolean{
        return screenshotEnabled
    }

    fun openFeedbackScreen(activity: Activity) {
        this.openFeedbackActivity(activity, "0")

    }

    fun openImageAnnotation(activity: Activity, imageUri: Uri, fileName: String) {
        activity.startActivity(
            Intent(
                activity,
                ZennonixImageAnnotationActivity::class.java
            ).apply {
                // The image travels as the intent data; attachmentPosition -1, source 1 and type 0
                // are Int extras and must be read with Int getters, unlike the String extras sent
                // by openFeedbackActivity.
                data = imageUri
                putExtra("attachmentPosition", -1)
                putExtra("fileName", fileName)
                putExtra(
                    "previousScreenName",
                    currentActivity?.localClassName ?: ""
                )
                putExtra("orientation", AppModule.getOrientation().getValue())
                putExtra("source", 1)
                putExtra("type", 0)
            })
        Logger.debug("ZennonixFeedback - Open Bug Reporter.")
    }

    fun captureScreenshot(activity: Activity): File? {

        return kotlin.runCatching {
            // The bitmap is sized from the display's pixel metrics, and the window's root view is
            // drawn onto it.
            val dm = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(dm)
            val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            activity.window.decorView.rootView.draw(canvas)
            // The file name is fixed, so each capture overwrites the previous screenshot in the
            // cache directory.
            val directory = File(getContext().cacheDir, "ExampleReportBug.png")
            val outputStream = FileOutputStream(directory)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            directory
        }.onFailure {
            // Any failure in measuring, drawing or writing is logged and turns into a null result.
            Logger.error("ZennonixFeedback: \n" + it.stackTraceToString())
        }.getOrNull()
    }
    fun openFeedbackActivity(activity: Activity, source: String) {
        this.let { feedback ->
            activity.startActivity(
                Intent(
                    activity,
                    ZennonixFeedbackActivity::class.java
                ).apply {
                    putExtra(
                        "previousScreenName",
                        feedback.currentActivity?.localClassName ?: ""
                    )
                    // Sent as a String here, while openImageAnnotation puts the orientation value
                    // in without converting it.
                    putExtra(
                        "orientation", AppModule.getOrientation().getValue().toString()
                    )
                    putExtra("source", source)
                    putExtra("type", "1")
                })

            feedback.currentActivity

        }
    }

    fun sendFeedback(
        feedbackMessage: String,
        nickname: String? = null,
        emailId: String? = null,
        orientation: String,
        screenName: String,
        type: String,
        source: String,
        isLogsEnabled: Boolean,
        includeDiagnostics: Boolean,
        attachmentsUri: ArrayList<*> = ArrayList<Uri>(),
        useForegroundService: Boolean = true
    ) {

        // Each diagnostic message is followed by a dashed separator when it has one, then a
        // newline; messages a (with separator) and b give the two lines a------ and b.
        val diagnostics = if (includeDiagnostics) {
            Logger.debug("ZennonixFeedback - Include Diagnostics was enabled.")
            val diagnosticsString = StringBuilder()
            for (log in LogCollector.getDiagnostics()) {
                diagnosticsString.append(log.getMessage())
                if (log.hasSeparator()) {
                    diagnosticsString.append("------")
                }
                diagnosticsString.append("\n")
            }
            diagnosticsString
        } else null

        // Logs are joined one per line; each builder stays null when its flag is off, so the
        // repository receives null for it.
        val logs = if (isLogsEnabled) {
            Logger.debug("ZennonixFeedback - Include Logs was enabled.")
            val logsString = StringBuilder()
            for (log in LogCollector.getLogs()) {
                logsString.append(log.getMessage()).append("\n")
            }
            logsString
        } else null

        // Logs and diagnostics each count as one attached log file
        val logFileCount =
            if (diagnostics != null) (if (logs != null) 2 else 1) else if (logs != null) 1 else 0

        // With both logs and diagnostics, logfilecount is 2, with only one of them it is 1, and
        // with neither it is 0; attachmentcount is the size of the list passed in.
        val feedInfo = JSONObject().apply {
            put("report", feedbackMessage)
            put("networkstatus", AppModule.getNetworkStatus())
            put("networkbandwidth", 0)
            put("orientation", orientation)
            put("battery", AppModule.getBatteryStatus())
            put("edge", AppModule.getEdgeStatus())
            put("ram", AppModule.getRamSize())
            put("screenname", screenName)
            put("sessionstarttime", AppModule.getSessionStartTime())
            put("attachmentcount", attachmentsUri.size)
            put("logfilecount", logFileCount)
            put("tag", "")
            put("type", type)
            put("source", source)
            put("happendat", Utils.getCurrentTime())
        }
        // The save and enqueue run in a coroutine, so sendFeedback returns before the row exists
        // and before feedbackRowId changes.
        CoroutineScope(M3.Y_2.b()).launch {
            this@ZennonixFeedback.let { feedback ->
                val id = feedback.getFeedbackRepository().saveFeedback(
                    feedInfo.toString(),
                    nickname,
                    emailId,
                    logs,
                    diagnostics,
                    attachmentsUri
                )
                // Must be stored before enqueueWorker runs, because the foreground service
                // fallback reads the row id from this field rather than from an intent.
                feedback.feedbackRowId = id.toInt()
                Logger.debug(
                    "ZennonixFeedback - Feedback Row ID: ${feedback.feedbackRowId}"
                )
                feedback.enqueueWorker(
                    rowId = feedback.feedbackRowId,
                    useForegroundService = useForegroundService
                )
            }
        }
    }

    /**
     * The worker gets the row id as input data under feedbackRowIdKey and runs only with a
     * connected network; on retry, WorkManager waits 30 minutes first and then doubles the wait
     * each time (30, 60, 120 minutes).
     */
    private fun enqueueWorker(rowId: Int, useForegroundService: Boolean) {
        val inputData = Data.Builder()
            .putInt(feedbackRowIdKey, rowId).build()
        val constraints = Constraints.Builder()
            .c(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val feedbackWorker = OneTimeWorkRequest.Builder(SendFeedbackWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30L,
                TimeUnit.MINUTES
            ).build()
        // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
        // initialised; the report is then sent by the foreground service only if
        // useForegroundService is true, otherwise it stays saved but is not sent now.
        try {
            WorkManager.getInstance(getContext())
                .enqueue(feedbackWorker)
            Logger.debug(
                "ZennonixFeedback - Enqueue the WorkManager."
            )
        } catch (e: IllegalStateException) {
            Logger.error("ZennonixFeedback:\n" + e.stackTraceToString())
            if (useForegroundService) {
                val intent = Intent(getContext(), SendFeedbackForegroundService::class.java)
                ContextCompat.startForegroundService(getContext(), intent)
                Logger.debug(
                    "ZennonixFeedback - Feedback foreground service started."
                )
            }
        }
    }

}

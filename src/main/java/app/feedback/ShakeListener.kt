/*
 * Turns accelerometer readings into a shake gesture and answers it with a feedback prompt on the
 * current activity. onSensorChanged counts strong readings that are at least 500 ms apart and
 * resets the count after a 2 s gap. The third count calls showFeedbackDialog, but only while
 * FeedbackController.isShakePopupSuppressed is true. That method either hands the activity to the
 * controller's callback or shows a dialog leading to feedback, dismissal or screenshot annotation.
 * FeedbackController.isFeedbackEnabled stays set while that dialog is open and blocks another one.
 */
package app.feedback

import android.app.Activity
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.zoho.zennonix.core.LocaleContextWrapper
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.feedback.ui.IZAFeedbackActivity
import com.zoho.apptics.feedback.ui.IZAFeedbackDiagnosticsActivity
import com.zoho.zennonix.feedback.ui.IZAImageAnnotationActivity
import logging.AppticsLogger
import java.io.File
import kotlin.math.sqrt

class ShakeListener : SensorEventListener {

    /**
     * Time of the last counted strong reading. Starting at 0, the first strong reading falls
     * outside the 2 s window and begins a fresh count.
     */
    private var lastShakeTime: Long = 0
    private var shakeCount: Int = 0

    private val shakeWindowMillis: Int = 2_000
    private val minShakeIntervalMillis: Int = 500
    private val shakeCountThreshold: Int = 3

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event or values array ends the call. Otherwise indexes 0 to 2 hold the x, y and z
        // acceleration.
        val values = event?.values?: return
        val x = values[0]
        val y = values[1]
        val z = values[2]

        // Dividing by standard gravity gives each axis in g, so a device at rest reading (0, 9.81,
        // 0) gives gForce 1.0.
        val gX = x / SensorManager.GRAVITY_EARTH
        val gY = y / SensorManager.GRAVITY_EARTH
        val gZ = z / SensorManager.GRAVITY_EARTH

        // gForce will be close to 1 when there is no movement.
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)

        if (gForce > FeedbackController.shakeThreshold) {
            val now = getCurrentTimeMillis()

            // A reading within 500 ms of the last counted one is ignored and does not move
            // lastShakeTime. For example, readings counted at 0, ignored at 300, then counted at
            // 600 and 1200 give three counts and fire the prompt.
            if (lastShakeTime + minShakeIntervalMillis > now) return

            if (lastShakeTime + shakeWindowMillis < now) {
                shakeCount = 0
            }

            lastShakeTime = now
            shakeCount++

            if (shakeCount >= shakeCountThreshold) {
                // The count restarts after each trigger, so the next prompt needs three new
                // counted readings.
                shakeCount = 0
                if (FeedbackController.isShakePopupSuppressed) showFeedbackDialog()
            }
        }
    }

    private fun showFeedbackDialog() {
        val activity = FeedbackController.currentActivity ?: return

        // If any Zennonix UI Activity is in the foreground, don't let any dialog be shown.
        if (activity is IZAFeedbackActivity || activity is IZAFeedbackDiagnosticsActivity ||
            activity is IZAImageAnnotationActivity) return

        // A dialog from an earlier shake is still open, so no second one is stacked.
        if (FeedbackController.isFeedbackEnabled) return

        // A registered callback replaces the built-in dialog entirely, and this path leaves the
        // open-dialog flag unset.
        if (FeedbackController.feedbackCallback != null) {
            FeedbackController.feedbackCallback?.invoke(activity)
            return
        }

        try {
            // The file comes from defaultAction if that returns one, else from a fresh capture of
            // the activity. If both give null, no dialog appears.
            val filePath = FeedbackController.defaultAction.invoke() ?: FeedbackController.captureScreenshot(activity) ?: return

            val wrapper = LocaleContextWrapper.wrap(activity)
            val dialogBuilder = AlertDialog.Builder(activity, 0).apply {
                setMessage(wrapper.resources.getString(R.string.shake_dialog_prompt))
                setPositiveButton(wrapper.resources.getString(R.string.shake_dialog_feedback)) {
                        dialog, _ ->
                    onFeedbackClicked(activity, dialog)
                }
                setNegativeButton(wrapper.resources.getString(R.string.shake_dialog_dismiss)) {
                        dialog, _ ->
                    onNegativeClicked(dialog)
                }

                // A secure window only offers the screenshot option when the controller allows it.
                val windowAttributes = activity.window.attributes
                // Infix and binds tighter than ==, so this masks the flags and tests whether the
                // FLAG_SECURE bit is set.
                val isWindowSecure = windowAttributes.flags and WindowManager.LayoutParams.FLAG_SECURE == WindowManager.LayoutParams.FLAG_SECURE
                if (isWindowSecure) {
                    // On a secure window without isPaused, the dialog has no neutral button.
                    if (FeedbackController.isPaused) {
                        setNeutralButton(wrapper.resources.getString(R.string.shake_dialog_screenshot)) {
                                dialog, _ ->
                            attachSecureScreenshot(activity, filePath, dialog)
                        }
                    }
                } else {
                    setNeutralButton(wrapper.resources.getString(R.string.shake_dialog_screenshot)) {
                            dialog, _ ->
                        attachScreenshot(activity, filePath, dialog)
                    }
                }
            }

            val dialog = dialogBuilder.create()
            dialog.setOnDismissListener {
                onDialogDismissed(it)
            }
            dialog.setOnCancelListener {
                onDialogCancelled(it)
            }
            dialog.show()
            // The flag is set only after show succeeds. If building or showing throws, the catch
            // logs it and the flag stays clear.
            FeedbackController.isFeedbackEnabled = true
        } catch (exception: Throwable) {
            AppticsLogger.logError("ZennonixFeedback: \n${exception.stackTraceToString()}")
        }
    }

    private fun onFeedbackClicked(activity: Activity, dialog: DialogInterface) {
        FeedbackController.startFeedbackActivity(activity, "1")
    }

    private fun onNegativeClicked(dialog: DialogInterface) {
        // Clearing this stops later shakes from reaching showFeedbackDialog and makes
        // ShakeSensorRegistrar.register return early.
        FeedbackController.isShakePopupSuppressed = false
        FeedbackController.onDismissAction?.invoke()
    }

    private fun attachSecureScreenshot(activity: Activity, filePath: File, dialog: DialogInterface) {
        FeedbackController.openImageAnnotation(
            activity = activity,
            imageUri = Uri.fromFile(filePath),
            fileName = "ZohoZennonixReportBug.png"
        )
    }

    private fun attachScreenshot(activity: Activity, filePath: File, dialog: DialogInterface) {
        FeedbackController.openImageAnnotation(
            activity = activity,
            imageUri = Uri.fromFile(filePath),
            fileName = "ZohoZennonixReportBug.png"
        )
    }

    /**
     * Dismiss and cancel both clear the flag, so the next shake can prompt again however the
     * dialog closed.
     */
    private fun onDialogDismissed(dialog: DialogInterface) {
        FeedbackController.isFeedbackEnabled = false
    }

    private fun onDialogCancelled(dialog: DialogInterface) {
        FeedbackController.isFeedbackEnabled = false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }
}

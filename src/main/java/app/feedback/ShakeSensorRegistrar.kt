/*
 * Attaches the shake listener to the default accelerometer at normal delay and detaches it again.
 * The SensorManager is fetched on the first register and then reused.
 */
package app.feedback

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import logging.AppticsLogger

class ShakeSensorRegistrar(private val context: Context, private val shakeDetector: ShakeListener) {

    private var sensorManager: SensorManager? = null

    fun register() {
        // Nothing is registered while FeedbackController.isShakePopupSuppressed is false.
        if (!FeedbackController.isShakePopupSuppressed) return
        if (sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        sensorManager!!.registerListener(
            shakeDetector,
            sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        AppticsLogger.logDebug("ZennonixFeedback - Registered SensorManager.")
    }

    fun unregister() {
        // Before any register the manager is null and nothing is detached, but the message is
        // still logged.
        sensorManager?.unregisterListener(shakeDetector)
        AppticsLogger.logDebug("ZennonixFeedback - Unregistered SensorManager.")
    }
}

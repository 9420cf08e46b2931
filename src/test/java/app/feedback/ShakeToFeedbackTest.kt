/*
 * Robolectric tests of the shake-to-feedback flow. A shake shows a prompt whose buttons open
 * feedback, open mark-up of a screenshot, or stop future prompts; the mark-up screen attaches its
 * result; and the feedback screen sends the message and logs through WorkManager to the local
 * feedback store. setUp adds an accelerometer, initialises the analytics entry point, rebinds the
 * feedback module to this test's application and clears the controller's preferences so an earlier
 * opt-out cannot hide the prompt. shake and markUp drive the dialog, and waitFor pumps the main
 * looper until the asynchronous work is done.
 */
package app.feedback

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zoho.apptics.feedback.ui.IZAFeedbackDiagnosticsActivity
import com.zoho.zanalytics.ShakeForFeedback
import com.zoho.zanalytics.ZAnalytics
import com.zoho.zennonix.feedback.annotation.IZAImageAnnotation
import com.zoho.zennonix.feedback.ui.IZAFeedbackActivity
import com.zoho.zennonix.feedback.ui.IZAImageAnnotationActivity
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import feedback.LocalFeedbackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import zennonix.Zennonix
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ShakeToFeedbackTest {

    /**
     * Read on each use, so every test gets the current Robolectric application rather than one
     * captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Robolectric has no sensors by default; without this, getDefaultSensor in shake would
        // return null.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ZAnalytics.init(app)
        // the feedback module keeps the app of an earlier test of this JVM; point it at this one
        com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl.feedbackManager.initialize(app)
        // commit writes synchronously, so the clear is finished before the test runs.
        FeedbackController.preferences.edit().clear().commit()
    }

    /**
     * Polls for up to 5 s, running queued main-looper tasks each round so callbacks posted with
     * runOnUiThread execute, then asserts once more so that a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun shake() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Magnitude √(25² + 25² + 9.8²) ≈ 36.7 m/s², about 3.7 g.
        val strong = floatArrayOf(25f, 25f, 9.8f)
        // Three readings separated by real 600 ms sleeps; the first is sent without delay.
        repeat(3) {
            if (it > 0) Thread.sleep(600)
            val event = SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(strong).build()
            shadowOf(sensorManager).sendSensorEventToListeners(event)
        }
    }

    @Test
    fun shakingOpensTheFeedbackScreen() {
        // setup runs create through resume, so this activity is in the foreground when the shake
        // arrives.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shake()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(IZAFeedbackActivity::class.java.name, started.component!!.className)
        // The shake path sends source as the string "1", unlike the feedback screen's own default
        // of "0".
        assertEquals("1", started.getStringExtra("source"))
    }

    /** Shakes and chooses to mark up the screenshot; the mark-up screen's intent. */
    private fun markUp(activity: AppCompatActivity): Intent {
        shake()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button is the mark-up choice; idling the looper lets the click start the
        // next activity.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun screenshotIsMarkedUpAndAttachedToFeedback() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val annotate = markUp(activity)
        assertEquals(IZAImageAnnotationActivity::class.java.name, annotate.component!!.className)
        // The mark-up intent's data is a file URI of a screenshot that was written before launch.
        assertTrue(File(annotate.data!!.path!!).exists())

        val annotation = Robolectric.buildActivity(IZAImageAnnotationActivity::class.java, annotate).setup().get()
        // The screenshot loaded, so the error callback did not finish the screen.
        assertFalse(annotation.isFinishing)
        annotation.findViewById<Button>(R.id.zanalytics_annotation_done).performClick()
        val feedback = shadowOf(annotation).nextStartedActivity
        assertEquals(IZAFeedbackActivity::class.java.name, feedback.component!!.className)
        // The attachment extra is a file URI string; a non-empty file shows the PNG was written.
        assertTrue(File(android.net.Uri.parse(feedback.getStringExtra(IZAFeedbackActivity.ATTACHMENT)).path!!).length() > 0)
    }

    @Test
    fun aScreenshotThatCannotBeReadClosesTheMarkUpScreen() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val annotate = markUp(activity)
        // the screenshot is gone by the time the mark-up screen lays out, e.g. the cache was cleared
        assertTrue(File(annotate.data!!.path!!).delete())
        val annotation = Robolectric.buildActivity(IZAImageAnnotationActivity::class.java, annotate).setup().get()
        assertTrue(annotation.isFinishing)
    }

    /**
     * NATIVE graphics mode draws real pixels into bitmaps, which the before-and-after pixel
     * comparison needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBlurStrokeCoversTheScreenshotToItsEnd() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Fills the screen with repeated lines of digits, so the screenshot has fine detail that a
        // blur visibly changes.
        activity.setContentView(TextView(activity).apply { text = "4111 1111 1111 1111 ".repeat(80) })
        shadowOf(Looper.getMainLooper()).idle()
        val annotation = Robolectric.buildActivity(IZAImageAnnotationActivity::class.java, markUp(activity)).setup().get()
        val view = annotation.findViewById<IZAImageAnnotation>(R.id.zanalytics_annotation_view)
        val before = view.getBitmapOfZAImageAnnotation()
        // The stroke goes down at (100, 80), moves to (220, 200) and lifts there; each y is its x
        // minus 20.
        annotation.findViewById<Button>(R.id.zanalytics_annotation_blur).performClick()
        // a stroke over the text, in a view wider than the screenshot that it centres
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 220f, MotionEvent.ACTION_UP to 220f).forEach { (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x - 20f, 0))
        }
        // The compared region spans x 160 to 184 and y 150 to 194, below and to the left of the
        // stroke's end at (220, 200) in view coordinates; one differing pixel is enough to pass.
        val after = view.getBitmapOfZAImageAnnotation()
        // the text under the stroke's far end is blurred too, in the picture's own coordinates
        assertTrue((160 until 185).any { x -> (150 until 195).any { y -> before.getPixel(x, y) != after.getPixel(x, y) } })
    }

    @Test
    fun choosingNotToBeAskedStopsTheShakePrompt() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        shake()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button is the opt-out choice.
        shadowOf(Looper.getMainLooper()).idle()
        // Both checks expect no sensor listeners, after pause and stop and again after a new
        // activity's setup, so the opt-out must unregister the listener and must persist across
        // activities.
        controller.pause().stop()
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun feedbackScreenSendsTheMessageWithItsLogs() {
        val logs = File(app.cacheDir, "app.log").apply { writeText("first line\nsecond line\n") }
        // A two-line log file, so the logs switch is enabled and the diagnostics list shows two
        // entries.
        ShakeForFeedback.setAcceptableFileForLogs(android.net.Uri.fromFile(logs))
        val intent = Intent(app, IZAFeedbackActivity::class.java).putExtra("source", "1").putExtra("type", "1")
        val activity = Robolectric.buildActivity(IZAFeedbackActivity::class.java, intent).setup().get()

        activity.findViewById<TextView>(R.id.zanalytics_feedback_view_logs).performClick()
        val diagnostics = Robolectric.buildActivity(IZAFeedbackDiagnosticsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // One item per line of the log file.
        assertEquals(2, diagnostics.findViewById<RecyclerView>(R.id.diagnosisActivityListView).adapter!!.itemCount)

        activity.findViewById<EditText>(R.id.zanalytics_feedback_message).setText("Totals look wrong")
        activity.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.zanalytics_feedback_include_logs).isChecked = true
        // the app's start sets up WorkManager, which sends it once the network is validated and
        // the battery is not low; one for this app, in its own process as Android names it
        app.applicationInfo.processName = app.packageName
        // A real WorkManagerImpl on a single-thread executor, so the queued send actually runs;
        // setDelegate(null) at the end removes it for later tests.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))
        // A sticky broadcast at level 80 of 100 while discharging: getBatteryLevel would read 80 ×
        // 100 / 100 = 80, and the battery does not count as low.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Sets both the legacy NetworkInfo, which isNetworkConnected reads, and INTERNET plus
        // VALIDATED capabilities on the active network; those capabilities carry no transport, so
        // getNetworkType would report "other".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        activity.findViewById<Button>(R.id.zanalytics_feedback_send).performClick()
        val service = Zennonix.configProvider as LocalFeedbackService
        // The screen finishes only on a true callback, so waiting for both shows the send
        // succeeded end to end.
        waitFor { service.received().isNotEmpty() && activity.isFinishing }
        val received = service.received().single()
        // The message arrives under feedinfo.report, and the log file's text arrives unchanged
        // under logs.
        assertEquals("Totals look wrong", received.getJSONObject("feedinfo").getString("report"))
        assertEquals("first line\nsecond line\n", received.getString("logs"))
        WorkManagerImpl.setDelegate(null)
    }
}

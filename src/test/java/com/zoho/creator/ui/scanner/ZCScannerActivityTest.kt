/*
 * Tests the barcode scanner activity with no real camera. addBackCamera registers a back camera
 * with Robolectric's camera manager. The activity is then built with ScannerProperties naming the
 * asking field. readCode waits for CameraX to bind the camera, then reaches the analyzer's result
 * callback by reflection and feeds it a code. addBackCamera must run before the activity is set
 * up, since CameraX looks up the device's cameras when it starts.
 */
package com.zoho.creator.ui.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.LifecycleCamera
import com.zoho.creator.ui.scanner.analyzer.CodeAnalyzer
import com.zoho.creator.ui.scanner.model.ScannerProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZCScannerActivityTest {

    @Test
    fun aScannedCodeComesBackToTheFieldThatAskedForIt() {
        addBackCamera()
        // fieldId is what comes back as FIELD_ID.
        val properties = ScannerProperties().apply { fieldId = "Barcode"; fieldDisplayName = "Barcode" }
        val intent = Intent(RuntimeEnvironment.getApplication(), ZCScannerActivity::class.java).putExtra("SCANNER_PROPERTIES", properties)
        val activity = Robolectric.buildActivity(ZCScannerActivity::class.java, intent).setup().get()
        // readCode blocks until the camera is bound, so the result is in place when it returns.
        readCode(activity, "4006381333931")

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The code is returned unchanged as the SCAN_RESULT extra.
        assertEquals("4006381333931", result.resultIntent.getStringExtra("SCAN_RESULT"))
        assertEquals("Barcode", result.resultIntent.getStringExtra("FIELD_ID"))
        // Reporting a result also finishes the scanner.
        assertTrue(activity.isFinishing)
    }

    companion object {
        /** The stream format that the camera's JPEG output is configured under. */
        private const val HAL_PIXEL_FORMAT_BLOB = 0x21

        /** Once the scanner's camera is bound, its analyzer reports [code] as read. */
        fun readCode(activity: ZCScannerActivity, code: String) {
            // CameraX starts on its own threads: the camera is bound once they are done.
            val cameraField = ZCScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
            // The wait is capped at 15 seconds of wall time; past that, the cast below fails if
            // camera is still null.
            val end = System.currentTimeMillis() + 15000
            while (cameraField.get(activity) == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs what CameraX posted back and moves the paused clock
                // 100 ms per round.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // A short real sleep gives CameraX's background threads time to work, which idling
                // the main looper alone does not.
                Thread.sleep(20)
            }

            // The analyzer bound to the camera reports a read code through the activity's callback.
            val camera = cameraField.get(activity) as LifecycleCamera
            // single fails unless exactly one ImageAnalysis use case is bound.
            val analysis = camera.useCases.filterIsInstance<ImageAnalysis>().single()
            // mSubscribedAnalyzer is ImageAnalysis's private field holding the analyzer the
            // activity set; the cast requires that analyzer to be a CodeAnalyzer.
            val analyzer = ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer").apply { isAccessible = true }.get(analysis) as CodeAnalyzer
            val callback = CodeAnalyzer::class.java.getDeclaredField("resultCallBack").apply { isAccessible = true }.get(analyzer) as CodeAnalyzer.ResultCallBack
            // Calling onSuccess directly skips frame analysis, so no image has to be decoded for
            // the result path to run.
            callback.onSuccess(code)
        }

        /** The device's back camera, as Robolectric's camera manager stands in for it. */
        fun addBackCamera() {
            // The characteristics start empty, and each key the camera stack reads is filled in
            // through the shadow.
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = shadowOf(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            val streams = StreamConfigurationMapBuilder.newBuilder()
            // Each size is offered in PRIVATE, YUV_420_888 and BLOB, the formats behind preview,
            // image analysis and JPEG capture, so a resolution exists for each use case.
            for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))) {
                streams.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(HAL_PIXEL_FORMAT_BLOB, size)
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
            val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
            shadowOf(cameraManager).addCamera("0", characteristics)
        }
    }
}

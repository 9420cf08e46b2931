/*
 * A Robolectric test for the camera screen, which takes a picture and returns it to the field that
 * asked for it. It marks the app as started, registers an inert UIProjectHelper and a back-facing
 * camera 0, and launches CameraActivity with the field's ImageFieldProperties. After the shutter
 * click, the autofocus callback is fired by hand. The test then polls the main looper until the
 * picture has been written and the result intent is set.
 */
package com.zoho.creator.ui.camera

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.View
import com.zoho.creator.ui.base.LoadWebViewActivityTest
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.camera.utils.ImageFieldProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    @Test
    fun aCapturedPictureComesBackToTheFieldThatAskedForIt() {
        ZCBaseUtil.setAppStarted(true)
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, LoadWebViewActivityTest.inertHelper(UIProjectHelper::class.java))
        // ShadowCamera has no cameras until one is added. Camera 0 is back-facing with orientation
        // 90.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val properties = ImageFieldProperties().apply { fieldId = "Photo"; compDisplayName = "Photo" }
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java).putExtra("CameraFieldProperty", properties)
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        // Robolectric's surface view never reports a surface: the preview the device would start
        // on it is what arms the shutter.
        activity.isSafeToTakePicture = true

        activity.findViewById<View>(R.id.cameraShutter)!!.performClick()
        // mCamera is private, so reflection is used to get the Camera the activity opened.
        val camera = CameraActivity::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(activity) as Camera
        // The shutter click goes through autofocus, and here the registered callback is told that
        // focus succeeded.
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        // The picture is written on a thread of its own.
        val result = shadowOf(activity)
        // Polls for up to 15 s. Each pass runs 1 s of main-looper work, then sleeps 20 ms so the
        // writing thread can progress. The loop stops once a result intent exists.
        val end = System.currentTimeMillis() + 15000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        } while (result.resultIntent == null && System.currentTimeMillis() < end)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("Photo", result.resultIntent.getStringExtra("FIELD_ID"))
        // The returned path must point at a file that really exists on disk.
        assertTrue(File(result.resultIntent.getStringExtra("CAPTURED_IMAGE_FILE_PATH")!!).isFile)
        assertTrue(activity.isFinishing)
    }
}

/*
 * Builds timestamped output files and launch intents for the photo and video capture screens, and
 * tracks coarse device rotation. Both file helpers name files by a second-resolution timestamp, so
 * two calls in the same second produce the same name. The intent builders attach the field
 * settings as Parcelable extras for the target activity to read.
 */
package com.zoho.creator.ui.camera.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.OrientationEventListener

import com.zoho.creator.ui.camera.CameraActivity
import com.zoho.creator.ui.camera.CameraXActivity
import com.zoho.creator.ui.camera.VideoRecordActivity
import com.zoho.creator.ui.form.base.FormUtilBase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

internal object CameraUtil {

    @JvmStatic
    fun getOutputFile(myContext : Context):File?{
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return FormUtilBase.getOutputImageFile(myContext,"camera_capture_$timeStamp.jpg")
    }

    @JvmStatic
    fun getOutputVideoFile(myContext : Context):File?{
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return FormUtilBase.getVideoOutputFile(myContext,"video_$timeStamp.mp4")
    }

    @JvmStatic
    fun getCameraIntent(context: Context?, cameraFieldProperties: ImageFieldProperties): Intent {
        val cameraIntent:Intent
        // On API 21 and above this launches CameraXActivity, and below that CameraActivity, with
        // the same "CameraFieldProperty" extra in both.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            cameraIntent = Intent(context,CameraXActivity::class.java)
            cameraIntent.putExtra("CameraFieldProperty",cameraFieldProperties)
        }else{
            cameraIntent = Intent(context,CameraActivity::class.java)
            cameraIntent.putExtra("CameraFieldProperty",cameraFieldProperties)
        }
        return cameraIntent
    }

    fun getVideoRecorderIntent(context: Context?,videoFieldProperties: VideoFieldProperties):Intent{
        val intent = Intent(context,VideoRecordActivity::class.java)
        intent.putExtra("VideoFieldProperty",videoFieldProperties)
        return intent
    }

    class OrientationListener(context: Context): OrientationEventListener(context) {
        /**
         * Stays 0 until the first orientation callback and can only change inside
         * onOrientationChanged.
         */
        var rotation = 0
            private set

        // Maps the device orientation in degrees to a Surface rotation value
        override fun onOrientationChanged(orientation: Int) {
            // For example, 90 falls in 45..134 and gives 3, 180 gives 2, and 350 gives 0;
            // ORIENTATION_UNKNOWN (-1, device flat) also falls to 0.
            rotation = when(orientation) {
                in 45..134 -> 3
                in 135..224 -> 2
                in 225..314 -> 1
                else -> 0
            }
        }
    }
}

/*
 * Shows a live camera preview and returns either a newly captured photo or a gallery-picked image
 * path to the calling activity through setResult. Settings come from the ImageFieldProperties
 * extra: initialize builds the views and the countdown timer, onResume opens a camera and hands it
 * to CameraPreview, and onPause releases it again. A shutter tap runs autofocus when needed, then
 * an optional countdown, then setcameraRotation and takePicture. The picture callback writes the
 * bytes to a file and finishes. Two listeners run meanwhile: an orientation listener keeps the
 * JPEG rotation current, and a sensor listener keeps the orientation code sent back with the
 * result.
 */
package com.zoho.creator.ui.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.MediaStore
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.ImageFieldProperties
import com.zoho.creator.ui.camera.views.CameraAutoFocusView
import com.zoho.creator.ui.camera.views.CameraPreview
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements SensorEventListener so the orientation sensor registered in onResume feeds
 * onSensorChanged; onAccuracyChanged is required by the interface but does nothing.
 */
class CameraActivity : Activity(), SensorEventListener {

    private val switchCameraListener = View.OnClickListener {
        // A pending countdown is cancelled first, so its tick cannot call takePicture on the
        // camera about to be released.
        cancelTimerIfRunning()
        if (Camera.getNumberOfCameras() > 1) {
            // The current camera is released before chooseCamera opens the other one, since
            // Camera.open fails while the camera is still held by this or another client.
            releaseCamera()
            chooseCamera()
        }
    }

    private val captureListener = View.OnClickListener {
        // isCapturing is reset in onResume and when the timer is cancelled, so repeated taps are
        // ignored until then.
        if (!isCapturing) {
            isCapturing = true
            // When CameraPreview already reports focus, or the camera uses infinity focus, the
            // autofocus pass below is skipped and capture starts at once.
            if(mPreview != null){
                if(mPreview!!.isFocused || mPreview!!.isFocusInfinity){
                    // With a positive timerDuration the countdown overlay is shown and the timer's
                    // onTick performs the capture instead of this listener.
                    if(cameraFieldProperties!!.timerDuration > 0){
                        timerTextView!!.visibility = View.VISIBLE
                        timerView!!.visibility = View.VISIBLE
                        countDownTimer!!.start()
                    }else{
                        // Rotation and picture size must be applied before takePicture so they
                        // take effect for this shot.
                        setcameraRotation()
                        try{
                            if(isSafeToTakePicture) {
                                mCamera!!.takePicture(mShutterCallBack, null, mPicture)
                                // The gate is cleared right after the call so a second trigger
                                // cannot start another capture before the picture callback runs.
                                isSafeToTakePicture = false
                            }
                        }catch(e : Exception){
                            // Any failure to start the capture ends the activity with
                            // RESULT_CANCELED, after showing a toast and before logging the
                            // exception.
                            ZCToast.makeText(applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_CANCELED);
                            finish()
                            ZOHOCreator.addJAnalyticsNonFatelException("Failed to take picture After focused",e)
                        }
                    }
                    return@OnClickListener
                }
            }
            // Focus is needed, so a 200 by 200 square centred on the display is drawn for one
            // second; on a 1080 by 1920 display the centre is (540, 960) and the rect is (440,
            // 860, 640, 1060).
            val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
            val x = display.getWidth()/2
            val y = display.getHeight()/2
            val touchRect = Rect(x - 100, y - 100, x + 100, y + 100)
            drawingView!!.setHaveTouch(true, touchRect)
            drawingView!!.invalidate()
            // The no-argument Handler uses the looper of the calling thread, here the main thread,
            // so the reset runs on the UI thread after 1000 ms.
            Handler().postDelayed({
                drawingView!!.setHaveTouch(false, Rect(0, 0, 0, 0))
                drawingView!!.invalidate()
            }, 1000)
            if(mCamera != null) {
                // The callback's success flag is ignored, so capture proceeds the same way whether
                // or not focusing succeeded.
                mCamera!!.autoFocus(Camera.AutoFocusCallback { success, camera ->
                    if(cameraFieldProperties!!.timerDuration > 0){
                        timerTextView!!.visibility = View.VISIBLE
                        timerView!!.visibility = View.VISIBLE
                        countDownTimer!!.start()
                    }else{
                        setcameraRotation()
                        try{
                            if(isSafeToTakePicture) {
                                mCamera!!.takePicture(mShutterCallBack, null, mPicture)
                                isSafeToTakePicture = false
                            }
                        }catch(e : Exception){
                            ZCToast.makeText(applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_CANCELED);
                            finish()
                            ZOHOCreator.addJAnalyticsNonFatelException("Failed to take picture auto focus",e)
                        }
                    }
                })
            }
        }
    }

    /**
     * Opens the system image picker; request code 1 here is the one onActivityResult checks for.
     */
    private val galleryListener = View.OnClickListener {
        cancelTimerIfRunning()
        val permissionRequestCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(pickIntent, 1)
            }

            override fun onPermissionRequestDenied() {}
        }
        // When checkAppPermission returns true the grant callback is invoked directly here; a
        // denial does nothing.
        if (AppPermissionsUtil.checkAppPermission(this, null, 103, 211, true, false, null, permissionRequestCallback)) {
            permissionRequestCallback.onPermissionGranted()
        }
    }

    /**
     * Recomputes rotation from device orientation; enabled at the end of onCreate and disabled in
     * onDestroy.
     */
    private var myOrientationEventListener: OrientationEventListener? = null

    private var myContext: Context? = null

    /**
     * Degrees passed to Parameters.setRotation in setcameraRotation, written only by the
     * orientation listener.
     */
    var rotation = 0

    /**
     * Stays -1 until the first orientation sensor event, then holds 100, 101 or 102 from
     * onSensorChanged; sent as CAMERA_ORIENTATION with a captured photo.
     */
    private var cameraOrientation: Int = -1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the utility restarts the app from its splash screen, nothing below runs, so no views
        // or listeners are set up for this instance.
        if(ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }

        setContentView(R.layout.activity_camera)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Must be set before initialize, which passes myContext!! to CameraPreview.
        myContext = this

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The orientation sensor is looked up here but only registered in onResume and
        // unregistered in onPause.
        mySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ORIENTATION)

        initialize()

        myOrientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(value: Int) {
                // ORIENTATION_UNKNOWN arrives when the device is lying flat; rotation then keeps
                // its last value.
                if(value == OrientationEventListener.ORIENTATION_UNKNOWN) return

                val info = Camera.CameraInfo()
                // The find calls also rewrite isCameraFacingFront and cameraFacing, but only for
                // the facing already selected, so the flag does not change here.
                Camera.getCameraInfo(if(isCameraFacingFront) findFrontFacingCamera() else findBackFacingCamera(), info)
                // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 350 gives
                // 360, which the modulo below folds back.
                var orientation = (value + 45) / 90 * 90
                // The front camera is mirrored, so device orientation is subtracted: sensor 270 at
                // device 90 gives (270 - 90 + 360) % 360 = 180, while a back sensor of 90 at
                // device 90 gives 180 as well.
                rotation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    (info.orientation - orientation + 360) % 360
                } else {
                    (info.orientation + orientation) % 360
                }
            }
        }
        if (myOrientationEventListener!!.canDetectOrientation()) {
            myOrientationEventListener!!.enable();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        myOrientationEventListener?.disable();
    }

    /**
     * Applies the current rotation and the supported picture size with the greatest width to the
     * open camera; mCamera must be non-null.
     */
    private fun setcameraRotation(){
        val parameters = mCamera!!.getParameters()
        parameters.setRotation(rotation)
        val deftSize = parameters.pictureSize
        try {
            val sizes = parameters.supportedPictureSizes
            if (sizes != null && sizes.size > 0) {
                var bigSize: Camera.Size
                var maxIndex = 0
                var maxWidth = 0
                // Only widths are compared, and a strictly greater width is needed to win, so ties
                // keep the earlier size: from 1920x1080, 4000x3000 and 4000x2250 the pick is
                // 4000x3000.
                for (index in sizes.indices) {
                    bigSize = sizes[index]
                    if (bigSize.width <= maxWidth) {
                        continue
                    }
                    maxWidth = bigSize.width
                    maxIndex = index
                }
                bigSize = sizes[maxIndex]
                parameters.setPictureSize(bigSize.width, bigSize.height)
            }
        } catch (e: Exception) {
            // If reading or setting the sizes throws, the size read before the loop is restored.
            parameters.setPictureSize(deftSize.width,deftSize.height)
        }

        // All changes are committed in one setParameters call.
        mCamera!!.setParameters(parameters)
    }

    /**
     * Returns the id of the first front camera, or -1 if there is none; a match also sets
     * isCameraFacingFront and the shared cameraFacing, while a miss leaves both unchanged.
     */
    private fun findFrontFacingCamera(): Int {
        var cameraId = -1
        val numberOfCameras = Camera.getNumberOfCameras()
        for (i in 0 until numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i
                isCameraFacingFront = true
                cameraFacing = info.facing
                break
            }
        }
        return cameraId
    }

    /**
     * Mirror of findFrontFacingCamera for the back camera; a match clears isCameraFacingFront.
     */
    private fun findBackFacingCamera(): Int {
        var cameraId = -1
        //Search for the back facing camera
        //get the number of cameras
        val numberOfCameras = Camera.getNumberOfCameras()
        //for every camera check
        for (i in 0 until numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i
                isCameraFacingFront = false
                cameraFacing = info.facing
                break
            }
        }
        return cameraId
    }

    public override fun onResume() {
        super.onResume()
        // Reset so the shutter works again after returning to this screen.
        isCapturing = false
        sensorManager?.registerListener(this, mySensor, SensorManager.SENSOR_DELAY_NORMAL)
        if (!hasCamera(myContext)) {
            ZCToast.makeText(myContext,
                    resources.getString(R.string.form_mediafield_message_nocamera),
                    Toast.LENGTH_LONG).show()
            finish()
        }
        // onPause releases and nulls the camera, so a new camera is opened here on every resume.
        if (mCamera == null) {
            // This probe only decides whether the switch button is hidden; its side effect on
            // isCameraFacingFront is overwritten by the search below.
            val frontId: Int = findFrontFacingCamera()
            if (frontId < 0) {
                ZCToast.makeText(this, resources.getString(R.string.form_mediafield_message_nofrontcamera),
                        Toast.LENGTH_LONG).show()
                switchCamera!!.visibility = View.GONE
            }
            var cameraId: Int = -1
            // defaultCamera 0 prefers the back camera and falls back to the front; 1 accepts only
            // the front; any other value leaves cameraId at -1.
            if (cameraFieldProperties!!.defaultCamera == 0) {
                cameraId = findBackFacingCamera()
                if (cameraId == -1) {
                    cameraId = findFrontFacingCamera()
                }
            } else if (cameraFieldProperties!!.defaultCamera == 1) {
                cameraId = findFrontFacingCamera()
                if (cameraId == -1) {
                    ZCToast.makeText(this, resources.getString(R.string.form_mediafield_message_nofrontcamera),
                            Toast.LENGTH_LONG).show()
                }
            }
            // Stores defaultCamera directly; this matches the platform constants chooseCamera
            // stores, where CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1.
            currentCameraFacing = cameraFieldProperties!!.defaultCamera
            try {
                // If opening fails, the activity finishes with RESULT_CANCELED.
                mCamera = Camera.open(cameraId)
            } catch (exception: Exception) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            // The callbacks are rebuilt for each opened camera, and the preview is pointed at the
            // new instance.
            mPicture = getPictureCallback()
            mShutterCallBack = getShutterCallBack()
            mPreview!!.refreshCamera(mCamera)
        }
    }

    /**
     * Called once from onCreate; it needs the "CameraFieldProperty" extra, since the many !! reads
     * of cameraFieldProperties that follow assume it is present.
     */
    fun initialize() {
        val mainLayout = findViewById(R.id.mainLayout) as FrameLayout
        cameraFieldProperties = intent.getParcelableExtra("CameraFieldProperty") as ImageFieldProperties?
        cameraPreview = findViewById(R.id.camera_preview) as LinearLayout
        // mCamera is still null here; onResume passes the opened camera to the preview through
        // refreshCamera.
        mPreview = CameraPreview(myContext!!, mCamera)
        cameraPreview!!.addView(mPreview)
        titleTextView = findViewById(R.id.titleTextView) as ZCCustomTextView
        timerTextView = findViewById(R.id.timerTextView) as ZCCustomTextView
        timerView = findViewById(R.id.selfTimerView) as View

        capture = findViewById(R.id.cameraShutter) as View
        capture!!.setOnClickListener(captureListener)

        switchCamera = findViewById(R.id.cameraSwitchIconLayout) as RelativeLayout
        switchCamera!!.setOnClickListener(switchCameraListener)
        drawingView = findViewById(R.id.drawingView) as CameraAutoFocusView
        mPreview!!.setDrawingView(drawingView)
        borderView = (findViewById(R.id.borderView) as View)
        flashIconLayout = (findViewById(R.id.flashIconLayout) as RelativeLayout)
        gallery = (findViewById(R.id.albumIconLayout) as RelativeLayout)
        gallery!!.setOnClickListener(galleryListener)
        footerlLayout = findViewById(R.id.footer_layout) as RelativeLayout
        // The title and footer bars get no-op click handlers, so taps on them are consumed here.
        footerlLayout!!.setOnClickListener({ })
        titleLayout = findViewById(R.id.title_layout) as RelativeLayout
        titleLayout!!.setOnClickListener({ })
        titleTextView!!.text = cameraFieldProperties!!.compDisplayName
        if (!cameraFieldProperties!!.isCameraSwitchEnabled){
            switchCamera!!.visibility = View.GONE
        }else{
            switchCamera!!.visibility = View.VISIBLE
        }

        if (!cameraFieldProperties!!.isImageFromGalleryEnabled){
            gallery!!.visibility = View.GONE
        }else{
            gallery!!.visibility = View.VISIBLE
        }

        // The flash button is shown only on devices that report a camera flash.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            flashIconLayout!!.visibility = View.VISIBLE
        }else{
            flashIconLayout!!.visibility = View.GONE
        }

        val flashIconImageView = findViewById(R.id.flashIconImageView) as ZCCustomTextView

        flashIconLayout!!.setOnClickListener {

            cancelTimerIfRunning()

            // Capture stays blocked until turnOnFlash or turnOffFlash restarts the preview and
            // sets the gate back to true.
            isSafeToTakePicture = false
            if (isFlashOn){
                isFlashOn = false
                turnOffFlash()
                // The icon text shows the action the next tap will take, not the current state.
                flashIconImageView.text = getString(R.string.icon_flash_on)
            } else{
                isFlashOn = true
                turnOnFlash()
                flashIconImageView.text = getString(R.string.icon_flash_off)
            }
        }
        // The countdown runs for timerDuration + 2 seconds with one-second ticks; for a
        // timerDuration of 3 that is 5000 ms.
        val milliseconds: Long = ((cameraFieldProperties!!.timerDuration + 2) * 1000).toLong()
        countDownTimer = object : CountDownTimer(milliseconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished is a little under each whole second, so with 5000 ms the
                // ticks give 4, 3, 2, 1 and show 3, 2, 1; the capture happens on the tick that
                // gives 1, leaving onFinish nothing to do.
                val elapsedTime = millisUntilFinished/1000
                timerTextView!!.text = (elapsedTime - 1).toString()
                if(elapsedTime == 1L) {
                    timerTextView!!.visibility = View.GONE
                    timerView!!.visibility = View.GONE
                    // The camera may have been released by onPause while the countdown ran.
                    if(mCamera == null) return
                    setcameraRotation()
                    try{
                        if(isSafeToTakePicture) {
                            mCamera!!.takePicture(mShutterCallBack, null, mPicture)
                            isSafeToTakePicture = false
                        }
                    }catch(e : Exception){
                        ZCToast.makeText(applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_CANCELED);
                        finish()
                        ZOHOCreator.addJAnalyticsNonFatelException("Failed to take picture on timer",e)
                    }
                }
            }

            override fun onFinish() {}
        }
    }

    /**
     * Switches to the camera facing the other way from isCameraFacingFront; the find call flips
     * that flag when it finds a camera, and when it finds none nothing is opened.
     */
    fun chooseCamera() {
        if (isCameraFacingFront) {
            val cameraId: Int = findBackFacingCamera()
            if (cameraId >= 0) {
                currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
                mCamera = Camera.open(cameraId)
                val cameraParameter: Camera.Parameters = mCamera!!.getParameters()
                mPicture = getPictureCallback()
                mShutterCallBack = getShutterCallBack()
                mPreview!!.refreshCamera(mCamera)
            }
        } else {
            val cameraId: Int = findFrontFacingCamera()
            if (cameraId >= 0) {
                currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT
                mCamera = Camera.open(cameraId)
                val cameraParameter: Camera.Parameters = mCamera!!.getParameters()
                mPicture = getPictureCallback()
                mShutterCallBack = getShutterCallBack()
                mPreview!!.refreshCamera(mCamera)
            }
        }
    }


    /**
     * Stops sensor updates and frees the camera whenever the activity leaves the foreground;
     * onResume opens it again.
     */
    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        releaseCamera()
    }

    private fun hasCamera(context: Context?): Boolean {
        //check if the device has camera
        if (Camera.getNumberOfCameras() == 0) {
            return false
        } else {
            return true
        }
    }

    /**
     * Builds the JPEG callback; each open creates a new one, which is stored in mPicture.
     */
    private fun getPictureCallback(): Camera.PictureCallback {
        val picture = Camera.PictureCallback { data, camera ->
            val pictureFile = CameraUtil.getOutputFile(myContext!!)
            // Without an output file or image data, the gate is reopened so another capture can be
            // attempted.
            if (pictureFile == null || data == null) {
                isSafeToTakePicture = true
                return@PictureCallback
            } else {
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(pictureFile)
                    fos.write(data)
                } catch (exception: IOException) {
                } finally {
                    try {
                        // The stream is closed in finally whether or not the write succeeded, and
                        // close errors are ignored.
                        fos?.close()
                    } catch (exception: IOException) {
                    }
                }
                val resultIntent = Intent()
                resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", pictureFile.absolutePath)
                resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
                // cameraFacing is the shared value last written by a find call, and
                // cameraOrientation is the sensor code from onSensorChanged.
                resultIntent.putExtra("CAMERA_FACING", cameraFacing)
                resultIntent.putExtra("IS_ONLOAD_CALL", cameraFieldProperties!!.isOnLoadCall)
                resultIntent.putExtra("CAMERA_ORIENTATION", cameraOrientation)
                setResult(Activity.RESULT_OK, resultIntent)

                finish()
                mPreview!!.refreshCamera(mCamera)
            }
        }
        return picture
    }

    /**
     * Gives visual feedback at the moment of capture by showing borderView for 150 ms.
     */
    private fun getShutterCallBack(): Camera.ShutterCallback? {
        val shutterCallBack = Camera.ShutterCallback {
            borderView!!.visibility = View.VISIBLE
            val handler = Handler()
            handler.postDelayed({
                borderView!!.visibility = View.GONE
            }, 150)
        }
        return shutterCallBack
    }

    private fun releaseCamera() {
        if (mCamera != null) {
            mCamera!!.release()
            // Nulling the reference lets onResume and the null checks elsewhere know a camera must
            // be reopened.
            mCamera = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1 from the gallery picker with data are handled; other
        // results leave the activity open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null){
            val selectedImage = data.getData()
            // The picked content URI is resolved to a file path through the MediaStore DATA column
            // of the first row.
            val filePath = arrayOf(MediaStore.Images.Media.DATA)
            val c = getContentResolver().query(selectedImage!!, filePath, null, null, null)
            c!!.moveToFirst()
            val columnIndex = c.getColumnIndex(filePath[0])
            val picturePath = c.getString(columnIndex)
            c.close()

            val resultIntent = Intent()
            resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", picturePath)
            resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
            // This result carries IS_FROM_CAMERA but neither CAMERA_FACING nor CAMERA_ORIENTATION,
            // unlike a captured photo.
            resultIntent.putExtra("IS_FROM_CAMERA", true)
            resultIntent.putExtra("IS_ONLOAD_CALL", cameraFieldProperties!!.isOnLoadCall)
            setResult(Activity.RESULT_OK, resultIntent)

            finish()
        }
    }

    public override fun onBackPressed() {
        cancelTimerIfRunning()
        // For an on-load call, back returns RESULT_FIRST_USER with an empty path and the field id;
        // otherwise the default back handling closes the activity.
        if (cameraFieldProperties!!.isOnLoadCall){
            val resultIntent = Intent()
            resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", "")
            resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
            setResult(Activity.RESULT_FIRST_USER, resultIntent)
            finish()
        }
        super.onBackPressed()

    }

    /**
     * Turns the orientation sensor reading into a posture code, stored in cameraOrientation: 100
     * for portrait, 101 for landscape and 102 for inverted portrait.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if(event.sensor.type == Sensor.TYPE_ORIENTATION) {
            var neworientation = 100
            val disOrientation = this@CameraActivity.windowManager.defaultDisplay.rotation
            var pitch = 0f
            // Which value serves as pitch, and its sign, depends on the current display rotation;
            // the roll and yaw values are read but not used.
            when (disOrientation) {
                Surface.ROTATION_90 -> {
                    pitch = event.values[1]
                    var roll = event.values[2]
                }
                Surface.ROTATION_270 -> {
                    neworientation = 100
                    pitch = -event.values[1]
                    val roll = event.values[2]
                }
                Surface.ROTATION_0 -> {
                    pitch = event.values[2]
                    val roll = event.values[1]
                }
                Surface.ROTATION_180 -> {
                    pitch = -event.values[2]
                    val yaw = event.values[1]
                }
            }

            // The bounds are exclusive, so a pitch of exactly 45 or -45 keeps the starting 100; 60
            // gives 101 and -70 gives 102.
            if(pitch < 45 && pitch > -45){
                neworientation = 100 ; //portrait
            }
            else if(pitch < -45){
                neworientation = 102 ; //inverted portrait
            }
            else if(pitch > 45){
                neworientation = 101 ; //landscape
            }
            if(cameraOrientation != neworientation) {
                cameraOrientation = neworientation
            }
        }


    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Torch mode keeps the flash lit during the preview; the preview is restarted and the capture
     * gate reopened only when this succeeds.
     */
    private fun turnOnFlash() {
        try {
            if (mCamera != null) {
                val parameters = mCamera!!.getParameters()
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                mCamera!!.setParameters(parameters)
                mCamera!!.startPreview()
                isSafeToTakePicture = true
            }
        } catch (e: Exception) {
            // Any failure closes the activity with RESULT_CANCELED.
            ZCToast.makeText(applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_CANCELED)
            finish()
            ZOHOCreator.addJAnalyticsNonFatelException("Failed to start preview", e)
        }
    }

    /**
     * Counterpart of turnOnFlash, which sets the flash mode to off and reopens the capture gate on
     * success.
     */
    private fun turnOffFlash() {
        try {
            if (mCamera != null) {
                val parameters = mCamera!!.getParameters()
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                mCamera!!.setParameters(parameters)
                mCamera!!.startPreview()
                isSafeToTakePicture = true
            }
        } catch (e: Exception) {
            ZCToast.makeText(applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_CANCELED)
            finish()
            ZOHOCreator.addJAnalyticsNonFatelException("Failed to start preview", e)
        }
    }

    private fun cancelTimerIfRunning() {
        // countDownTimer exists once initialize has run, so the overlay is hidden and the timer
        // stopped even when no countdown is active.
        if (countDownTimer != null) {
            timerTextView!!.visibility = View.GONE
            timerView!!.visibility = View.GONE
            countDownTimer!!.cancel()
            // Clearing this lets the shutter start a new capture after a cancelled countdown.
            isCapturing = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }



    /**
     * Shared by all instances of the activity; cameraFacing is written by the find calls, and
     * currentCameraFacing is readable from outside but set only here.
     */
    companion object {
        private var cameraFacing: Int = 0
        var currentCameraFacing: Int = -1
            private set
    }

    private var mCamera: Camera? = null

    private var cameraPreview: LinearLayout? = null

    private var mPreview: CameraPreview? = null

    /**
     * Written only as a side effect of findFrontFacingCamera and findBackFacingCamera, and read by
     * chooseCamera and the orientation listener.
     */
    var isCameraFacingFront: Boolean = false
        private set

    private var cameraFieldProperties: ImageFieldProperties? = null

    private var titleTextView: ZCCustomTextView? = null

    private var timerTextView: ZCCustomTextView? = null

    private var timerView: View? = null

    private var capture: View? = null

    private var switchCamera: RelativeLayout? = null

    private var borderView: View? = null

    private var flashIconLayout: RelativeLayout? = null

    private var footerlLayout: RelativeLayout? = null

    private var gallery: RelativeLayout? = null

    private var titleLayout: RelativeLayout? = null

    private var mShutterCallBack: Camera.ShutterCallback? = null

    private var mPicture: Camera.PictureCallback? = null

    private var drawingView: CameraAutoFocusView? = null

    private var isFlashOn: Boolean = false

    /**
     * Set by the shutter tap to ignore repeated taps; cleared in onResume and when a countdown is
     * cancelled.
     */
    var isCapturing: Boolean = false
        private set

    /**
     * Guards every takePicture call; cleared after each call and set true by the flash toggles and
     * by a picture callback without file or data.
     */
    var isSafeToTakePicture: Boolean = false

    private var countDownTimer: CountDownTimer? = null

    private var sensorManager: SensorManager? = null

    private var mySensor: Sensor? = null

}

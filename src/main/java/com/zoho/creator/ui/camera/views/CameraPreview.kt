/*
 * Shows a live Camera preview on a SurfaceView and turns touches into camera control: one finger
 * requests focus and metering on a square around the tap, and two fingers step the zoom. The
 * surface callbacks drive setup: surfaceCreated attaches the camera and starts the preview, and
 * each surfaceChanged goes through refreshCamera, which stops the preview, applies display
 * orientation and restarts it. Both start paths set the hosting CameraActivity's
 * isSafeToTakePicture, and touches are ignored while that activity reports isCapturing. A
 * CameraAutoFocusView must be passed to setDrawingView before the first single-finger tap, because
 * the tap handler draws the focus square on it.
 */
package com.zoho.creator.ui.camera.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.zoho.creator.ui.camera.CameraActivity
import java.io.IOException

class CameraPreview(context: Context, private var mCamera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * The context is cast here, so this view can only be created from a CameraActivity; any other
     * context throws ClassCastException.
     */
    private val mCameraActivity: CameraActivity = context as CameraActivity
    private val mHolder: SurfaceHolder = holder
    /**
     * Finger spacing in pixels from the last pinch event; handleZoom compares against it to pick
     * the zoom direction and then replaces it.
     */
    private var mDist: Float = 0.toFloat()
    private var drawingView: CameraAutoFocusView? = null

    /**
     * Set by refreshCamera when the camera reports the infinity focus mode; nothing here sets it
     * back to false.
     */
    var isFocusInfinity = false
        private set
    /**
     * True once a single-finger tap has requested focus, reset by each refreshCamera, and read
     * through the isFocused override.
     */
    private var isFocused: Boolean = false

    /**
     * A successful focus pass is cancelled so that later parameter changes and taps start a new
     * pass; a failed pass is left as it is.
     */
    var myAutoFocusCallback: Camera.AutoFocusCallback = Camera.AutoFocusCallback { success, camera ->
        if (success) {
            mCamera!!.cancelAutoFocus()
        }
    }

    init {

        mHolder.addCallback(this)
        // The push-buffer type is needed for camera previews on old Android versions and is
        // deprecated and ignored on newer ones.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    @SuppressLint("NewApi")
    override fun surfaceCreated(holder: SurfaceHolder) {
        // An IOException from setPreviewDisplay is swallowed, so a failed attach leaves the
        // preview stopped and isSafeToTakePicture unchanged.
        try {
            if (mCamera != null) {
                mCamera!!.parameters

                mCamera!!.setPreviewDisplay(holder)
                // enableShutterSound exists from API 17, so it is only called above Jelly Bean.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    mCamera!!.enableShutterSound(true)
                }
                mCamera!!.startPreview()
                mCameraActivity.isSafeToTakePicture = true
            }
        } catch (e: IOException) {
        }

    }

    @SuppressLint("NewApi")
    fun refreshCamera(camera: Camera?) {
        // This is reset before the surface check, so even the early return clears the tap-focus
        // state.
        isFocused = false
        if (mHolder.surface == null) {
            // preview surface does not exist
            return
        }

        // stop preview before making changes
        try {
            // Any error from stopping, including a null camera, is ignored so the camera switch
            // still goes ahead.
            mCamera!!.stopPreview()
        } catch (e: Exception) {
        }

        // switch to the given camera instance
        setCamera(camera)
        // Any failure in this block, including a null camera, silently stops the rest, which
        // leaves the preview stopped and isSafeToTakePicture untouched.
        try {
            val p = mCamera!!.parameters
            if (p.focusMode == "infinity") {
                isFocusInfinity = true
            }
            val sdk = Build.VERSION.SDK
            val currentapiVersion = Build.VERSION.SDK_INT
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                val manufacturer = Build.MANUFACTURER
                val mModel = Build.MODEL
                // From API 6 on, the display orientation is computed from CameraInfo; on Eclair
                // the rotation parameter is set to 90 instead.
                if (currentapiVersion != Build.VERSION_CODES.ECLAIR) {
                    // The camera id passed is 0 when back-facing is selected and 1 otherwise, and
                    // the orientation is computed from that id's CameraInfo.
                    if (CameraActivity.currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        CameraPreview.setCameraDisplayOrientation(
                            context as CameraActivity, 0, mCamera
                        )
                    } else {
                        CameraPreview.setCameraDisplayOrientation(
                            context as CameraActivity, 1, mCamera
                        )
                    }
                } else {
                    p.setRotation(90)
                    mCamera!!.setParameters(p)
                }
            }
            // In landscape the preview is left unrotated; the Eclair branch sets raw parameter
            // keys in place of calling setDisplayOrientation.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (currentapiVersion != Build.VERSION_CODES.ECLAIR) {
                    mCamera!!.setDisplayOrientation(0)
                } else {
                    p.set("orientation", "landscape")
                    p.set("rotation", 90)
                    mCamera!!.setParameters(p)
                }
            }


            mCamera!!.setPreviewDisplay(mHolder)

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mCamera!!.enableShutterSound(true)
            }
            // restart the preview
            mCamera!!.startPreview()
            mCameraActivity.isSafeToTakePicture = true
        } catch (e: Exception) {
        }

    }

    /**
     * Every size or format change restarts the preview through refreshCamera with the current
     * camera.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {

        refreshCamera(mCamera)
    }


    /**
     * The camera is neither stopped nor released when the surface goes away.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    fun setCamera(camera: Camera?) {
        //method to set a camera instance
        mCamera = camera
    }

    @SuppressLint("NewApi")
    fun doTouchFocus(touchRect: Rect?) {

        try {
            val arr = ArrayList<Camera.Area>()
            // A single area with weight 1000, the top of Camera.Area's range, is used for both
            // focus and metering; touchRect must already be in -1000..1000 driver coordinates.
            arr.add(Camera.Area(touchRect, 1000))
            val cameraParameters = mCamera!!.parameters

            cameraParameters.setFocusAreas(arr)
            cameraParameters.setMeteringAreas(arr)
            mCamera!!.setParameters(cameraParameters)
            mCamera!!.autoFocus(myAutoFocusCallback)
        } catch (e: Exception) {
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mCamera != null) {

            if (mCameraActivity.isCapturing) return true
            val params = mCamera!!.parameters
            // With two or more pointers the event is a pinch: the pointer-down records the
            // starting spacing, and each move cancels autofocus and adjusts zoom.
            if (event.pointerCount > 1) {
                when (event.action) {
                    MotionEvent.ACTION_POINTER_DOWN -> mDist = getFingerSpacing(event)
                    MotionEvent.ACTION_MOVE -> if (params.isZoomSupported) {
                        mCamera!!.cancelAutoFocus()
                        handleZoom(event, params)
                    }
                }
            } else {
                if (mCamera!!.parameters.focusMode != "infinity") {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val x = event.x
                        val y = event.y
                        val areaExpand = 100f
                        // A 200-pixel square centred on the tap in view coordinates; the indicator
                        // draws this same rectangle.
                        val touchRect = Rect(
                            (x - areaExpand).toInt(),
                            (y - areaExpand).toInt(),
                            (x + areaExpand).toInt(),
                            (y + areaExpand).toInt()
                        )

                        // map the touch area to the camera's -1000..1000 coordinate space
                        val targetFocusRect = Rect(
                            (touchRect.left * 2000 / width - 1000).coerceIn(-1000, 1000),
                            (touchRect.top * 2000 / height - 1000).coerceIn(-1000, 1000),
                            (touchRect.right * 2000 / width - 1000).coerceIn(-1000, 1000),
                            (touchRect.bottom * 2000 / height - 1000).coerceIn(-1000, 1000)
                        )

                        // Example on a 1080x1920 view: a tap at (540, 960) gives the square (440,
                        // 860, 640, 1060), which integer division maps to (-186, -105, 185, 104);
                        // edges past the view are clamped to ±1000.
                        doTouchFocus(targetFocusRect)
                        drawingView!!.setHaveTouch(true, touchRect)
                        drawingView!!.invalidate()

                        // Remove the focus indicator after a second
                        val handler = Handler()
                        // The Handler uses the looper of the thread handling the touch, so the
                        // indicator is cleared one second later on that same thread.
                        handler.postDelayed({
                            drawingView!!.setHaveTouch(false, Rect(0, 0, 0, 0))
                            drawingView!!.invalidate()
                        }, 1000)

                        isFocused = true

                    }
                }

            }
        }
        return true
    }

    /**
     * Each move event changes zoom by at most one step in the pinch direction, staying within
     * 0..maxZoom; equal spacing leaves zoom unchanged but still writes the parameters back.
     */
    private fun handleZoom(event: MotionEvent, params: Camera.Parameters) {
        val maxZoom = params.maxZoom
        var zoom = params.zoom
        val newDist = getFingerSpacing(event)
        if (newDist > mDist) {
            //zoom in
            if (zoom < maxZoom) {
                zoom++

            }
        } else if (newDist < mDist) {
            //zoom out
            if (zoom > 0) {
                zoom--

            }
        }
        // Storing the new spacing makes the next move compare against this one, so zoom keeps
        // following a continued pinch.
        mDist = newDist
        params.zoom = zoom
        mCamera!!.setParameters(params)
    }

    /**
     * Euclidean distance between the first two pointers; it is only called while at least two are
     * down.
     */
    private fun getFingerSpacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    fun setDrawingView(drawingView: CameraAutoFocusView?) {
        this.drawingView = drawingView
    }


    companion object {

        /**
         * Computes the clockwise rotation the preview needs to look upright at the current display
         * rotation, with mirror correction for front cameras.
         */
        fun setCameraDisplayOrientation(
            activity: Activity,
            cameraId: Int, camera: Camera?
        ) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation()
            var degrees = 0
            when (rotation) {
                Surface.ROTATION_0 -> degrees = 0
                Surface.ROTATION_90 -> degrees = 90
                Surface.ROTATION_180 -> degrees = 180
                Surface.ROTATION_270 -> degrees = 270
            }

            var result: Int
            // Adding 360 before the modulo keeps the back-camera result non-negative: orientation
            // 90 with display at 270 gives (90 - 270 + 360) % 360 = 180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front camera mounted at 270 with the display at 0 gives 270, then
                // (360 - 270) % 360 = 90.
                result = (info.orientation + degrees) % 360
                result = (360 - result) % 360  // compensate the mirror
            } else {
                // back-facing
                result = (info.orientation - degrees + 360) % 360
            }
            camera!!.setDisplayOrientation(result)
        }
    }


    /**
     * This overrides View.isFocused to report the tap-focus flag instead of input focus, so any
     * caller asking the view about focus gets this value.
     */
    override fun isFocused(): Boolean {
        return isFocused
    }
}

/*
 * Runs the camera screen for an image form field. It reads the field's ImageFieldProperties from
 * the activity's intent, starts CameraX once camera permission is held, and binds a preview and an
 * ImageCapture to the view's lifecycle. A capture, direct or after the self timer, saves to a file
 * from CameraUtil and returns its path with the field id as the activity result, while a gallery
 * pick returns a path read from MediaStore. Any failure shows a toast, cancels the result and
 * finishes.
 */
package com.zoho.creator.ui.camera.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.camera.R
import com.zoho.creator.ui.camera.databinding.FragmentCameraxBinding
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.ImageFieldProperties

/**
 * The CameraX capture screen hosted by CameraXActivity: preview, tap to focus, flash, lens switch,
 * self timer and gallery pick. The picture's path goes back to the form field that opened it.
 */
class CameraXFragment : ZCFragment() {

    /**
     * Valid only between onCreateView and onDestroyView; viewBinder throws outside that window, so
     * late callbacks check _viewBinder first.
     */
    private var _viewBinder: FragmentCameraxBinding? = null
    private val viewBinder get() = _viewBinder!!

    /**
     * Set in onViewCreated and never cleared, so the later !! reads hold once the view exists.
     */
    private var cameraFieldProperties: ImageFieldProperties? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * Rebuilt on every bind; null until the first bind succeeds, which onCaptureClicked checks.
     */
    private var imageCapture: ImageCapture? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var isFlashOn = false
    private var isCapturing = false
    private var countDownTimer: CountDownTimer? = null
    private var orientationListener: CameraUtil.OrientationListener? = null

    override fun getFragmentView(): View {
        return viewBinder.root
    }

    override fun reloadComponent() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _viewBinder = FragmentCameraxBinding.inflate(inflater, container, false)
        return viewBinder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing extra gives a default ImageFieldProperties rather than a failure.
        val properties = requireActivity().intent.getParcelableExtra<ImageFieldProperties>("CameraFieldProperty") ?: ImageFieldProperties()
        cameraFieldProperties = properties
        // defaultCamera 1 starts with the front lens; any other value starts with the back lens.
        lensFacing = if (properties.defaultCamera == 1) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        viewBinder.titleTextView.text = properties.compDisplayName
        viewBinder.cameraSwitchButton.visibility = if (properties.isCameraSwitchEnabled) View.VISIBLE else View.GONE
        viewBinder.galleryButton.visibility = if (properties.isImageFromGalleryEnabled) View.VISIBLE else View.GONE
        // Hidden until bindCameraUseCases finds a flash unit on the bound camera.
        viewBinder.flashButton.visibility = View.GONE

        viewBinder.captureButton.setOnClickListener { onCaptureClicked() }
        viewBinder.cameraSwitchButton.setOnClickListener {
            cancelTimerIfRunning()
            // Flash is reset on a switch because the rebind builds a new ImageCapture from
            // isFlashOn, and the new lens may have no flash.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            isFlashOn = false
            bindCameraUseCases()
        }
        viewBinder.flashButton.setOnClickListener {
            cancelTimerIfRunning()
            isFlashOn = !isFlashOn
            // Applies to the current ImageCapture at once; a later rebind reads isFlashOn again.
            imageCapture?.flashMode = if (isFlashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
            viewBinder.root.findViewById<ZCCustomTextView>(R.id.flashIconImageView).text =
                getString(if (isFlashOn) R.string.icon_flash_off else R.string.icon_flash_on)
        }
        viewBinder.galleryButton.setOnClickListener {
            cancelTimerIfRunning()
            val permissionRequestCallback = object : AppPermissionRequestCallback {
                override fun onPermissionGranted() {
                    startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST_CODE)
                }

                override fun onPermissionRequestDenied() {}
            }
            // The callback goes to the check as well, and a true return opens the picker right
            // away.
            if (AppPermissionsUtil.checkAppPermission(requireActivity(), this, 103, 211, true, false, null, permissionRequestCallback)) {
                permissionRequestCallback.onPermissionGranted()
            }
        }
        // Returning true consumes every touch; focusing happens only when the finger lifts, and
        // performClick is called for accessibility.
        viewBinder.viewFinder.setOnTouchListener { touchedView, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                focusAt(event.x, event.y)
                touchedView.performClick()
            }
            true
        }
        orientationListener = CameraUtil.OrientationListener(requireContext())

        // The timer runs two seconds longer than timerDuration because each tick shows one less
        // than the whole seconds left and the picture is taken on a tick, not in onFinish. With
        // timerDuration 3 the timer runs 5000 ms, and the tick with about 1000 ms left hides the
        // timer views and captures.
        val milliseconds = ((properties.timerDuration + 2) * 1000).toLong()
        countDownTimer = object : CountDownTimer(milliseconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val elapsedTime = millisUntilFinished / 1000
                viewBinder.timerTextView.text = (elapsedTime - 1).toString()
                if (elapsedTime == 1L) {
                    viewBinder.timerTextView.visibility = View.GONE
                    viewBinder.selfTimerView.visibility = View.GONE
                    takePicture()
                }
            }

            override fun onFinish() {}
        }

        // A true return starts the camera now; otherwise onRequestPermissionsResult starts it
        // under CAMERA_REQUEST_CODE.
        if (AppPermissionsUtil.checkAppPermission(requireActivity(), this, 106, CAMERA_REQUEST_CODE, true)) {
            startCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears a guard left set while the screen was away, so the capture button works again on
        // return.
        isCapturing = false
        // The listener is enabled only while resumed; takePicture reads its latest rotation.
        orientationListener?.enable()
    }

    override fun onPause() {
        super.onPause()
        orientationListener?.disable()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a pending self timer so that its tick cannot touch the released binding.
        countDownTimer?.cancel()
        _viewBinder = null
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            // The provider future can complete after the view is gone, and binding would then need
            // a view that no longer exists.
            if (_viewBinder == null) return@addListener
            try {
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                finishWithError(e)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewBinder.viewFinder.surfaceProvider)
        // Minimize-latency mode favours a quick shot, and flash follows isFlashOn, which a lens
        // switch has just reset.
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setFlashMode(if (isFlashOn) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
            .build()
        imageCapture = capture
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        try {
            // Earlier use cases are unbound first, so a lens switch replaces the old camera
            // instead of adding to it.
            provider.unbindAll()
            // Bound to the view's lifecycle, so the camera closes when the view is destroyed.
            camera = provider.bindToLifecycle(viewLifecycleOwner, cameraSelector, preview, capture)
            viewBinder.flashButton.visibility = if (camera?.cameraInfo?.hasFlashUnit() == true) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    private fun focusAt(x: Float, y: Float) {
        val cameraControl = camera?.cameraControl ?: return
        // Converts the tap's view coordinates into a metering point for the preview.
        val point = viewBinder.viewFinder.meteringPointFactory.createPoint(x, y)
        cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
        val focusView = viewBinder.mAutoFocusView
        // Grows the focus ring's outer circle from its initial to its final radius over 300 ms;
        // the ring is cleared after 1000 ms.
        val animator = ValueAnimator.ofFloat(focusView.initialRadiusOuterCircle, focusView.finalRadiusOuterCircle)
        animator.duration = 300
        animator.addUpdateListener {
            focusView.setOutterCircleRadius(it.animatedValue as Float)
            focusView.invalidate()
        }
        focusView.setHaveTouch(true, x, y, focusView.initialRadiusOuterCircle)
        animator.start()
        focusView.postDelayed({
            focusView.setHaveTouch(false, 0f, 0f, 0f)
            focusView.invalidate()
        }, 1000)
    }

    private fun onCaptureClicked() {
        // Ignores taps while a capture or timer is running and before the camera is bound.
        if (isCapturing || imageCapture == null) return
        isCapturing = true
        // The timer runs only when it is enabled with a positive duration; otherwise the picture
        // is taken at once.
        if (cameraFieldProperties!!.isTimerEnabled && cameraFieldProperties!!.timerDuration > 0) {
            viewBinder.timerTextView.visibility = View.VISIBLE
            viewBinder.selfTimerView.visibility = View.VISIBLE
            countDownTimer!!.start()
        } else {
            takePicture()
        }
    }

    private fun takePicture() {
        val capture = imageCapture ?: return
        val pictureFile = CameraUtil.getOutputFile(requireContext()) ?: return
        // The saved image's rotation comes from the listener's latest value rather than from the
        // display.
        orientationListener?.let { capture.targetRotation = it.rotation }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(pictureFile).build()
        capture.takePicture(outputOptions, ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                val resultIntent = Intent()
                resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", pictureFile.absolutePath)
                resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
                // Reports the lens with the same code as defaultCamera: 1 for front, 0 otherwise.
                resultIntent.putExtra("CAMERA_FACING", if (lensFacing == CameraSelector.LENS_FACING_FRONT) 1 else 0)
                resultIntent.putExtra("IS_ONLOAD_CALL", cameraFieldProperties!!.isOnLoadCall)
                requireActivity().setResult(Activity.RESULT_OK, resultIntent)
                requireActivity().finish()
            }

            override fun onError(exception: ImageCaptureException) {
                finishWithError(exception)
            }
        })
    }

    private fun finishWithError(e: Exception) {
        // The fragment may already be detached when a camera callback fails; in that case nothing
        // is done.
        val activity = activity ?: return
        // The user sees a toast, the caller gets RESULT_CANCELED, and the exception is logged as
        // non-fatal after finish.
        ZCToast.makeText(activity.applicationContext, resources.getString(R.string.form_error_failedtotakephoto), Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
        ZOHOCreator.addJAnalyticsNonFatelException("Failed to take picture with CameraX", e)
    }

    private fun cancelTimerIfRunning() {
        // Called before a flash change, lens switch, gallery pick or back press, so a pending self
        // timer cannot fire after the setup has changed; it also clears isCapturing.
        if (countDownTimer != null && _viewBinder != null) {
            viewBinder.timerTextView.visibility = View.GONE
            viewBinder.selfTimerView.visibility = View.GONE
            countDownTimer!!.cancel()
            isCapturing = false
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked content URI is resolved to a file path through the MediaStore DATA
            // column, and that path is what the caller receives.
            val filePath = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = requireActivity().contentResolver.query(data.data!!, filePath, null, null, null) ?: return
            cursor.moveToFirst()
            val picturePath = cursor.getString(cursor.getColumnIndex(filePath[0]))
            cursor.close()
            val resultIntent = Intent()
            resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", picturePath)
            resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
            resultIntent.putExtra("IS_FROM_CAMERA", true)
            resultIntent.putExtra("IS_ONLOAD_CALL", cameraFieldProperties!!.isOnLoadCall)
            requireActivity().setResult(Activity.RESULT_OK, resultIntent)
            requireActivity().finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_REQUEST_CODE) return
        // Every requested permission must be granted; any denial returns RESULT_CANCELED and
        // closes the screen.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
    }

    /**
     * Called by CameraXActivity before it finishes; an on-load call gets RESULT_FIRST_USER with an
     * empty path, as CameraActivity does.
     */
    fun onBackPressed() {
        cancelTimerIfRunning()
        // Only an on-load call sets a result here; otherwise the activity keeps whatever result it
        // already had.
        if (cameraFieldProperties?.isOnLoadCall == true) {
            val resultIntent = Intent()
            resultIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", "")
            resultIntent.putExtra("FIELD_ID", cameraFieldProperties!!.fieldId)
            requireActivity().setResult(Activity.RESULT_FIRST_USER, resultIntent)
        }
    }

    companion object {
        private const val CAMERA_REQUEST_CODE = 212
        private const val GALLERY_REQUEST_CODE = 1
    }
}

/*
 * Records a video with CameraX and hands the finished file to VideoPreviewerFragment in the same
 * activity. The camera starts only once the permission check passes, either in onViewCreated or in
 * the permission callback. startCamera fetches the ProcessCameraProvider asynchronously, then
 * bindCameraUseCases binds a preview and a VideoCapture to the view's lifecycle. startRecording
 * writes to a file from CameraUtil and handles the recorder's events on the main thread: Start
 * shows the stop controls and begins a once-a-second timer, and Finalize replaces this fragment
 * with the previewer. The recording, the bound capture, the lens and the torch flag are shared
 * fields, and any failure closes the activity with RESULT_CANCELED through finishWithError.
 */
package com.zoho.creator.ui.camera.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.camera.R
import com.zoho.creator.ui.camera.VideoRecordActivity
import com.zoho.creator.ui.camera.databinding.FragmentVideoRecordBinding
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.VideoFieldProperties
import java.io.File

/**
 * The CameraX video recorder hosted by VideoRecordActivity. A finished recording is handed to
 * VideoPreviewerFragment, which returns it to the caller or discards it.
 */
class VideoRecordFragment : ZCFragment() {

    private var _viewBinder: FragmentVideoRecordBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that can arrive later (the
     * provider listener, the timer, Finalize) check _viewBinder instead of using this.
     */
    private val viewBinder get() = _viewBinder!!

    /**
     * Defaults unless the activity's intent carries "VideoFieldProperty"; a recordDuration above 0
     * caps the recording at that many seconds.
     */
    private var videoFieldProperties = VideoFieldProperties()
    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from the start call until stopRecording or onDestroyView; it blocks a second
     * recording and the lens switch.
     */
    private var recording: Recording? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Tracks what was last sent to enableTorch, so the flash button can flip it.
     */
    private var isTorchOn = false
    /**
     * Set when the recorder reports Start, so the timer counts from the real start and not from
     * the tap.
     */
    private var recordStartTime = 0L

    /**
     * Runs on the timer view's handler once a second during a recording and reposts itself until
     * stopRecording removes it or the set duration is reached.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            val binder = _viewBinder ?: return
            // Whole seconds since Start: 75 seconds shows as 01:15.
            val seconds = (SystemClock.elapsedRealtime() - recordStartTime) / 1000
            binder.recordDurationTimer.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // A set duration stops the recording once it is reached.
            if (videoFieldProperties.recordDuration > 0 && seconds >= videoFieldProperties.recordDuration) {
                // Returning without reposting ends the ticks; with a duration of 30, the first
                // tick that reads 30 seconds stops the recording.
                stopRecording()
                return
            }
            binder.recordDurationTimer.postDelayed(this, 1000)
        }
    }

    override fun getFragmentView(): View {
        return viewBinder.root
    }

    override fun reloadComponent() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _viewBinder = FragmentVideoRecordBinding.inflate(inflater, container, false)
        return viewBinder.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing extra keeps the default properties.
        requireActivity().intent.getParcelableExtra<VideoFieldProperties>("VideoFieldProperty")?.let { videoFieldProperties = it }
        viewBinder.recordIndicatorContainer.visibility = View.GONE
        viewBinder.stopButton.visibility = View.GONE
        viewBinder.flashButton.visibility = View.GONE
        viewBinder.captureButton.setOnClickListener { startRecording() }
        viewBinder.stopButton.setOnClickListener { stopRecording() }
        viewBinder.cameraSwitchButton.setOnClickListener {
            // A lens switch rebinds the camera, so it is ignored while a recording runs.
            if (recording != null) return@setOnClickListener
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            // Reset so the new camera's torch state and the flag agree.
            isTorchOn = false
            bindCameraUseCases()
        }
        viewBinder.flashButton.setOnClickListener {
            isTorchOn = !isTorchOn
            // With no camera bound, the call chain yields null and only the flag flips.
            videoCapture?.camera?.cameraControl?.enableTorch(isTorchOn)
        }
        // The camera starts here only when the permissions are already held; otherwise the answer
        // arrives in onRequestPermissionsResult with VIDEO_REQUEST_CODE.
        if (AppPermissionsUtil.checkAppPermission(requireActivity(), this, 110, VIDEO_REQUEST_CODE, true)) {
            startCamera()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping here makes the recorder send Finalize later, and onRecordingFinalized then
        // returns because _viewBinder is null by then.
        recording?.stop()
        recording = null
        _viewBinder = null
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The future completes later on the main executor, and the view may be gone by then, hence
        // the check.
        cameraProviderFuture.addListener({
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
        // There is nothing to bind until startCamera has the provider.
        val provider = cameraProvider ?: return
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(viewBinder.previewView.surfaceProvider)
        // HD is tried first, and SD is used when the camera lacks HD.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.fromOrderedList(listOf(Quality.HD, Quality.SD)))
            .build()
        val capture = VideoCapture.withOutput(recorder)
        // Stored before binding, so startRecording and the torch button use the new capture.
        videoCapture = capture
        try {
            // unbindAll drops the previous lens's use cases so the other camera can be bound.
            provider.unbindAll()
            // Bound to viewLifecycleOwner, so the camera is released with the view.
            val camera = provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, capture)
            viewBinder.flashButton.visibility = if (camera.cameraInfo.hasFlashUnit()) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            finishWithError(e)
        }
    }

    /**
     * The permission lint is suppressed; videoCapture exists only after startCamera, which runs
     * only after the permission check passed.
     */
    @SuppressLint("MissingPermission")
    private fun startRecording() {
        // Returns while the camera is unbound, while a recording runs, or when no output file
        // could be made.
        val capture = videoCapture ?: return
        if (recording != null) return
        val videoFile = CameraUtil.getOutputVideoFile(requireContext()) ?: return
        val outputOptions = FileOutputOptions.Builder(videoFile).build()
        recording = capture.output.prepareRecording(requireContext(), outputOptions)
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(requireContext())) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        // Runs on the main executor once recording has actually begun.
                        recordStartTime = SystemClock.elapsedRealtime()
                        viewBinder.captureButton.visibility = View.GONE
                        viewBinder.cameraSwitchButton.visibility = View.GONE
                        viewBinder.stopButton.visibility = View.VISIBLE
                        viewBinder.recordIndicatorContainer.visibility = View.VISIBLE
                        viewBinder.recordDurationTimer.post(timerRunnable)
                    }
                    is VideoRecordEvent.Finalize -> onRecordingFinalized(event, videoFile)
                }
            }
    }

    private fun stopRecording() {
        // The tick is removed first, so the timer cannot call this again; Finalize arrives later
        // through the start listener, which still holds videoFile.
        _viewBinder?.recordDurationTimer?.removeCallbacks(timerRunnable)
        recording?.stop()
        recording = null
    }

    private fun onRecordingFinalized(event: VideoRecordEvent.Finalize, videoFile: File) {
        if (_viewBinder == null) return
        // A recording cut at the recorder's duration limit still has a usable file, so only other
        // errors fail.
        if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
            finishWithError(RuntimeException("Video recording failed: " + event.error))
            return
        }
        val fragment = VideoPreviewerFragment()
        val arguments = Bundle()
        // The previewer receives the file as a file URI under "uri".
        arguments.putParcelable("uri", Uri.fromFile(videoFile))
        fragment.arguments = arguments
        // Requires the host to be VideoRecordActivity, whose fragmentPlace holds this fragment.
        val parentActivity = requireActivity() as VideoRecordActivity
        parentActivity.supportFragmentManager.beginTransaction()
            .replace(parentActivity.viewBinder.fragmentPlace.id, fragment)
            .commit()
    }

    private fun finishWithError(e: Exception) {
        // Does nothing once the fragment has left its activity.
        val activity = activity ?: return
        ZCToast.makeText(activity.applicationContext, resources.getString(R.string.form_error_failedtorecordvideo), Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
        ZOHOCreator.addJAnalyticsNonFatelException("Failed to record video", e)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != VIDEO_REQUEST_CODE) return
        // Every requested permission must be granted; otherwise the activity closes with
        // RESULT_CANCELED.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
    }

    companion object {
        private const val VIDEO_REQUEST_CODE = 213
    }
}

/*
 * Runs an ARCore scene that watches for registered marker images, matches each fully tracked image
 * to a model from the view model's marker sets, downloads that model's asset, and loads it at an
 * anchor on the image's center. The session and image database come in through getInstance and are
 * handed to the base scene by onCreateSession and onCreateSessionConfig. onARFrameUpdate calls
 * onMarkerDetected, which stores the target and model and posts download progress to
 * markerModelLoadEvent. The observer registered in onCreateView reads that stored pair back on
 * success. setTrackingEnabled pauses or resumes scanning and refreshes the instruction view.
 */
package com.zoho.creator.ui.base.ar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.zoho.creator.ar.ARSceneFragment
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import com.zoho.creator.ui.base.ar.interfaces.ARMarkerScanHandler
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent

import java.io.File

class ARMarkerScanFragment : ARSceneFragment(), ARMarkerScanHandler {
    private lateinit var mSession: Session
    /**
     * Gates onARFrameUpdate and starts true, so scanning begins as soon as frames arrive.
     */
    private var isTrackingEnabled = true
    var controller : MarkerARSceneController? = null
    private lateinit var mActivity : AppCompatActivity
    private lateinit var mAugmentedImageDatabase: AugmentedImageDatabase
    private lateinit var viewModel: ARViewModel

    /**
     * Written on each detection and read by the load-event observer, so a success event always
     * uses the most recently detected marker and model.
     */
    private var detectedTarget : AugmentedImage? = null
    private var detectedModel : ARModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as AppCompatActivity
        // Scoped to the parent fragment, so the marker sets and the load event are shared with it.
        viewModel = ViewModelProvider(requireParentFragment()).get(ARViewModel::class.java)
        // Recreated by the system without its session: removes itself before the session is read.
        if (!::mSession.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        getInstructionsControllerContainer()?.let {
            val instruction = inflater.inflate(R.layout.ar_marker_scan_instruction_layout, it, false)
            it.addView(instruction)
            // Passes the current tracking flag so the instruction matches whether scanning is
            // paused.
            configureInstructionView(2, isTrackingEnabled, instruction)
        }
        // Tied to viewLifecycleOwner, so the observer goes away with the view and is added again
        // if the view is rebuilt.
        registerObservers()
        return rootView
    }

    private fun registerObservers() {
        viewModel.markerModelLoadEvent.observerEvent(viewLifecycleOwner) { res ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view ?: mActivity.window.decorView, res)
            // onMarkerDetected switched the loader text to the download message; it goes back to
            // the generic text once the download ends either way.
            if(res.status == ResourceStatus.ERROR || res.status == ResourceStatus.SUCCESS) {
                ZCBaseUtil.setLoaderText(mActivity.getString(R.string.ui_label_loading))
            }
            if(res.status == ResourceStatus.SUCCESS) {
                // The anchor is made only when the download succeeds. If no target was stored,
                // nothing is loaded, and a null path is passed on as an empty string.
                val anchor = detectedTarget?.let { it.createAnchor(it.centerPose) }
                val arModel = detectedModel
                if(anchor != null && arModel != null) {
                    modelLoader.loadModel(
                        ARUtil.getModelData(
                            arModel,
                            res.data ?: "",
                            anchor,
                            detectedTarget
                        ),
                        ModelLoadListener(this, arModel)
                    )
                }
            }
        }
    }

    override fun setTrackingEnabled(enabled: Boolean) {
        // Repeating the same value does nothing, so the instruction view is refreshed only on a
        // real change.
        if (isTrackingEnabled != enabled) {
            isTrackingEnabled = enabled
            configureInstructionView(2, enabled)
        }
    }

    override fun onCreateSession(): Session {
        return mSession
    }

    override fun onCreateSessionConfig(session: Session): Config {
        val config = super.onCreateSessionConfig(session)
        config.augmentedImageDatabase = mAugmentedImageDatabase
        // Detection relies on the augmented image database alone, and plane finding is switched
        // off.
        config.planeFindingMode = Config.PlaneFindingMode.DISABLED
        return config
    }

    override fun onARFrameUpdate(currentFrame: Frame) {
        super.onARFrameUpdate(currentFrame)
        if (!isTrackingEnabled) return
        // Only markers that are fully tracked trigger a model load
        for (target in currentFrame.getUpdatedTrackables(AugmentedImage::class.java)) {
            // Images that are reported but have only a last-known pose are skipped. The check runs
            // on every frame in which a matching image is updated, so one marker can trigger
            // detection more than once.
            if (target.trackingState == TrackingState.TRACKING &&
                target.trackingMethod == AugmentedImage.TrackingMethod.FULL_TRACKING) {
                // Images with no matching model are skipped without stopping the loop.
                val detectedModel = findDetectedModel(target) ?: continue
                onMarkerDetected(target, detectedModel)
            }
        }
    }

    /**
     * Walks every set, model and marker in order and returns the first model whose marker fileKey
     * equals the image name. It returns null when the sets are not loaded yet or nothing matches.
     */
    private fun findDetectedModel(target : AugmentedImage) : ARModel? {
        val arSetList = viewModel.markerArSets.value
        arSetList?.data?.forEach { arSet ->
            arSet.models.forEach { arModel ->
                arModel.markers?.forEach { marker ->
                    if(marker.fileKey == target.name) {
                        return arModel
                    }
                }
            }
        }
        return null
    }

    private fun onMarkerDetected(target : AugmentedImage, model : ARModel) {
        detectedModel = model
        detectedTarget = target
        controller?.onMarkerDetected(this, model)
        // One properties object is shared by the loading, success and failure events, so all three
        // carry the same loader and error settings.
        val properties = asyncProperties(viewModel) {
            loaderText = mActivity.getString(R.string.ar_message_downloadingmodel)
            ZCBaseUtil.setLoaderText(loaderText)
            loaderType = 999
            networkErrorType = 701
            isShowAlertDialogForErrorOccurredCase = true
        }
        // The callbacks use postValue, so they can run off the main thread, and the observer still
        // receives the events on the main thread.
        ARAssetManager.loadModelAsset(mActivity, viewModel.requireComponent(), viewModel.getModelDownloadUrl(model), object : ARAssetLoadListener {
            override fun onAssetDownloadStarted(urlPair: URLPair) {
                viewModel.markerModelLoadEvent.postValue(ViewModelEvent(Resource.loading(properties)))
            }

            override fun onAssetAvailable(file: File, urlPair: URLPair, sizeInBytes: Int) {
                viewModel.markerModelLoadEvent.postValue(ViewModelEvent(Resource.success(file.absolutePath, properties)))
            }

            override fun onError(errorType: Int, errorMessage: String) {
                viewModel.markerModelLoadEvent.postValue(ViewModelEvent(Resource.failure(FileDownloader.getZCExceptionForError(mActivity, errorType, errorMessage), properties)))
            }

        }, model.modelFileKey)
    }

    companion object {

        /**
         * Builds the fragment with both lateinit fields that onCreateSession and
         * onCreateSessionConfig read later.
         */
        fun getInstance(session: Session, augmentedImageDatabase: AugmentedImageDatabase) : ARMarkerScanFragment {
            val fragment = ARMarkerScanFragment()
            // Both fields must be set before the fragment is created; onCreate removes a fragment
            // whose session was never set.
            fragment.mSession = session
            fragment.mAugmentedImageDatabase = augmentedImageDatabase
            return fragment
        }

    }
}

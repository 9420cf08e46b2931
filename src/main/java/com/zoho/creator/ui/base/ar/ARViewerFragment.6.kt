package com.zoho.creator.ui.base.ar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Session
import com.google.ar.core.exceptions.ImageInsufficientQualityException
import com.zoho.creator.ar.ARSceneFragment
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.OutsideTouchTarget
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.common.Resource
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ARViewerFragment : ZCFragment(), ModelEntityLoadListener,
    ModelActionsListener, ModelGestureListener, AnnotationGestureListener,
    MarkerARSceneController,
    OnARPlaneTapListener,
    ModelTranformationListener, CameraObserver {

    internal lateinit var mActivity: ZCBaseActivity
    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var actionButton: TextView
    private lateinit var cancelButton: View
    private lateinit var reScanButton: View

    internal lateinit var viewModel: ARViewModel

    private lateinit var tabLayoutContainer: View

    private lateinit var contentLayout: FrameLayout
    private lateinit var bottomBarLayout: View
    private lateinit var topBarLayout: View
    private var modelSceneView: ModelSceneView? = null

    private lateinit var arFragmentContainer: FrameLayout

    private lateinit var undoIconView: View
    private lateinit var redoIconView: View

    private var helpTipsLayout: androidx.recyclerview.widget.RecyclerView? = null

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT

    internal lateinit var contentLoaderHelper: ContentLoaderUIHelper
    private lateinit var viewerConfig: ARViewerConfig

    private fun fetchMarkersDetailsAndStartSession() {
        val properties = AsyncProperties(viewModel).apply {
            loaderType = 998
            loaderText = mActivity.getString(R.string.ar_message_preparingmarkers)
        }
        val inputMarkerSets = viewModel.inputData.inputMarkerSets
        // Marker sets passed in directly are preferred over fetching by id. If neither is given
        // there is nothing to scan, so the screen closes.
        if (inputMarkerSets != null && inputMarkerSets.isNotEmpty()) {
            viewModel.markerArSets.postValue(Resource.success(inputMarkerSets, properties))
        } else {
            val ids = viewModel.inputData.inputMarkerSetIds
            if (ids != null && ids.isNotEmpty()) {
                viewModel.fetchARMarkerSetDetails(ids, properties)
            } else {
                mActivity.finish()
            }
        }
    }

    private fun prepareMarkerImagesAndStartSession(
        properties: AsyncProperties,
        sets: List<ARSet>
    ) {
        showLoaderForMarkerDetailsFetch(properties)
        ARAssetManager.coroutineScope {
            // This finds the sets whose marker images are not yet in the local cache. Only those
            // are downloaded, and the session starts once they are present.
            val missingAssets = ARAssetManager.runAsync { unavailableMarkerSets(sets) }
            if (missingAssets.isNotEmpty()) {
                val assetsUrl = viewModel.getMarkerDownloadUrl(missingAssets)
                ARAssetManager.downloadMarkerAssets(
                    mActivity,
                    viewModel.requireComponent(),
                    assetsUrl,
                    markerDownloadCallback(sets)
                )
            } else {
                onMarkerImagesAvailable(sets)
            }
        }
    }


    internal fun onMarkerImagesAvailable(sets: List<ARSet>) {
        // A Session cannot be created when ARCore is unavailable or unsupported. In that case the
        // error is only logged and marker scanning never starts.
        val session = try {
            Session(mActivity)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Tied to the view lifecycle so that database preparation stops if the view is destroyed
        // midway.
        viewLifecycleOwner.lifecycleScope.launch {
            markerImagesCoroutine(session, sets)
        }
    }


    /**
     * Each marker image is read from <markers cache>/<set name>/<model name>/<fileKey>. Images
     * whose file is missing are skipped. The fileKey is also the name the image gets in the
     * database, so a detected image can be traced back to its marker.
     */
    suspend fun addMarkerImagesToAugmentedImageDb(
        augmentedImageDatabase: AugmentedImageDatabase,
        sets: List<ARSet>
    ) {
        // Set when at least one image is rejected for low quality. The user then gets a single
        // toast after the loop, not one per image.
        var insufficientQualitImageFound = false
        val options: BitmapFactory.Options = BitmapFactory.Options().apply {
            // ARGB_8888 is requested explicitly so every marker bitmap is decoded in the same
            // full-colour format before it is handed to ARCore.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val markerCacheKey = ARAssetManager.getMarkersCacheDir(mActivity, viewModel.requireComponent())

        sets.forEach { set ->
            set.models.forEach { model ->
                val markers = model.markers
                if (markers != null) {
                    val markersRelFolder = File.separator + set.name + File.separator + model.name + File.separator
                    markers.forEach { m ->
                        val imageFile = File(markerCacheKey, markersRelFolder + m.fileKey)
                        if (imageFile.exists()) {
                            try {
                                augmentedImageDatabase.addImage(
                                    m.fileKey,
                                    BitmapFactory.decodeStream(
                                        FileInputStream(
                                            imageFile
                                        ), null, options
                                    )
                                )
                            } catch (e: ImageInsufficientQualityException) {
                                e.printStackTrace()
                                insufficientQualitImageFound = true
                            } catch (e: Exception) {
                            }
                        }

                    }
                }
            }
        }

        if (insufficientQualitImageFound) {
            // This suspend function may run off the main thread, so the toast is switched to the
            // main dispatcher.
            withContext(Dispatchers.Main) {
                ZCToast.makeText(
                    mActivity,
                    R.string.ar_info_imageinsuficientqualityerror,
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

    }



    internal fun onAugmentedImageDbPrepared(
        session: Session,
        augmentedImageDatabase: AugmentedImageDatabase?
    ) {
        updateUIVisibilityOnMarkerScanStart()
        val arFragment = ARMarkerScanFragment.getInstance(session, augmentedImageDatabase)
        // Unless all touches are allowed to be intercepted, the scan fragment takes touches only
        // when a node is hit. Other touches go through to the overlay UI.
        arFragment.interceptTouchOnlyOnNodeTouched = !allowInterceptAllTouchEvents
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(arFragmentContainer.id, arFragment)
        // The state-loss variant is used because this can run after an async download or fetch,
        // possibly after onSaveInstanceState has been called.
        transaction.commitAllowingStateLoss()
    }

    private fun updateUIVisibilityOnMarkerScanStart() {
        // The tab layout is hidden while scanning. The top bar is kept only when the action icons
        // must stay visible.
        if (showActionIconAlways) {
            cancelButton.isVisible = true
            actionButton.isVisible = true
            tabLayoutContainer.isVisible = false
            topBarLayout.isVisible = true
        } else {
            topBarLayout.isVisible = false
        }

        reScanButton.isVisible = false
        bottomBarLayout.isVisible = false

        contentLoaderHelper.hideLoader()
        arFragmentContainer.isVisible = true
        contentLayout.isVisible = true
    }


    private fun updateUndoRedoEnableState() {
        undoIconView.isEnabled = modelActionsTracker.isActionsAvailableToUndo()
        redoIconView.isEnabled = modelActionsTracker.isActionsAvailableToRedo()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs for a hidden fragment, so the scene is resumed only when the fragment
        // is actually shown. onHiddenChanged handles the moment it becomes visible later.
        if (!isHidden) {
            resumeObjectModeIfRequired()
        }
    }

    override fun onPause() {
        super.onPause()
        modelSceneView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        modelSceneView?.destroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding does not trigger onPause, so visibility changes are passed on here. Object mode
        // pauses or resumes its scene view, and AR mode informs its child scene fragments.
        when (currentMode) {
            ARViewerMode.OBJECT -> {
                if (hidden) {
                    modelSceneView?.pause()
                } else {
                    resumeObjectModeIfRequired()
                }
            }
            ARViewerMode.AR -> {
                // childFragmentManager can only be used while the fragment is attached. host is
                // null after it has been detached.
                if (host != null) {
                    childFragmentManager.fragments.forEach {
                        if (it is ARSceneFragment) {
                            it.onVisilityChanged(hidden)
                        }
                    }
                }
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * The scene view is resumed only in object mode. In the other modes it stays paused.
     */
    private fun resumeObjectModeIfRequired() {
        if (currentMode == ARViewerMode.OBJECT) {
            modelSceneView?.resume()
        }
    }


    private fun prepareHelpTipLayout(stub: ViewStub) {
        // The stub can be inflated only once, so later calls reuse the existing list.
        if (helpTipsLayout != null) {
            return
        }
        val recyclerView = stub.inflate() as RecyclerView
        // The list starts hidden and nearly transparent, which suggests it is faded in by
        // setHelpTipsVisibilityWithAnimation.
        recyclerView.isVisible = false
        recyclerView.alpha = 0.2f
        with(recyclerView) {
            layoutManager =
                androidx.recyclerview.widget.LinearLayoutManager(
                    mActivity,
                    androidx.recyclerview.widget.RecyclerView.VERTICAL,
                    false
                )
            adapter =
                HelpTipsAdapter(mActivity, getHelpTipItems(viewerConfig.isModelAnnotationAllowed()))
        }
        helpTipsLayout = recyclerView

        // While the tips are visible, a touch outside them is consumed and closes the tips with an
        // animation. The same target is registered on both the activity and the fragment root, so
        // touches are caught at either level.
        val outsideTouchTarget = object : OutsideTouchTarget {
            override fun interceptTouchEvent(event: MotionEvent): Boolean {
                return helpTipsLayout?.isVisible == true
            }

            override fun getTargetView(): View? {
                return helpTipsLayout
            }

            override fun onOutsideTouchDetected(): Boolean {
                helpTipsLayout?.let {
                    setHelpTipsVisibilityWithAnimation(it, false)
                }
                return true
            }
        }
        mActivity.addOutsideTouchTarget(outsideTouchTarget)
        fragmentView.addOutsideTouchTarget(outsideTouchTarget)
    }

}

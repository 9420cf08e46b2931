package com.zoho.creator.ui.base.ar

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.ar.core.ArCoreApk
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.ARMarkerScanHandler
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback

class ARViewerFragment : ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener,
    ModelTranformationListener, CameraObserver {

    lateinit var mActivity: ZCBaseActivity
    lateinit var viewModel: ARViewModel
    lateinit var contentLoaderHelper: ContentLoaderUIHelper
    private lateinit var viewerConfig: ARViewerConfig
    private var containerHelper: ARViewerFragmentContainerHelper? = null

    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var cancelButton: View
    private var arInstallStatusLayout: View? = null
    private lateinit var actionButton: TextView
    private lateinit var actionButton2: TextView
    private lateinit var helpTipIconView: View
    private var helpTipsLayout: RecyclerView? = null
    private lateinit var recenterIconView: View
    private lateinit var redoIconView: View
    private lateinit var undoIconView: View
    private lateinit var modeTabLayout: TabLayout
    private lateinit var reScanButton: View

    private var modelEntity: ModelEntity? = null
    private var canShowModeSwitch = false
    private var arMarkerScanHandler: ARMarkerScanHandler? = null
    private var currentMode = ARViewerMode.OBJECT

// region Listener Management
    private fun registerListeners(view: View) {
        cancelButton.setOnClickListener {
            containerHelper?.onCancelButtonClicked()
        }

        actionButton.setOnClickListener {
            containerHelper?.onActionButtonClicked(viewModel.currentModel)
        }

        actionButton2.setOnClickListener {
            containerHelper?.onSecondaryActionButtonClicked()
        }

        helpTipIconView.setOnClickListener {
            // The help tips stub is inflated only on the first tap, and later taps reuse the
            // inflated list. The toggle is posted so the freshly inflated view has been laid out
            // before its visibility is animated.
            if (helpTipsLayout == null) {
                val helpTipsViewStub = view.findViewById<View>(R.id.help_tips_viewstub) as ViewStub
                prepareHelpTipLayout(helpTipsViewStub)
            }
            helpTipsLayout?.apply {
                post {
                    // The visibility is read inside the posted block, so the list is shown when it
                    // is currently GONE and hidden otherwise.
                    setHelpTipsVisibilityWithAnimation(this, visibility == View.GONE)
                }
            }
        }
        recenterIconView.setOnClickListener {
            if (currentMode == ARViewerMode.OBJECT) {
                // Recentering applies only in object mode. The button stays disabled until the
                // scene reports that the recenter is done, which blocks repeated taps.
                recenterIconView.isEnabled = false
                modelEntity?.let {
                    it.modelHelper.sceneHelper.recenterModelInScene(it)
                }
            }
        }

        // Undo and redo get click handlers only when annotation is allowed. Otherwise those views
        // never respond.
        if (viewerConfig.isModelAnnotationAllowed) {
            redoIconView.setOnClickListener {
                getModelActionsTracker().redoLastUndo()
                updateUndoRedoEnableState()
            }

            undoIconView.setOnClickListener {
                getModelActionsTracker().undoLastAction()
                updateUndoRedoEnableState()
            }
        }

        modeTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        // Each tab switches mode only when the viewer is not already in that mode,
                        // so a tab selected to match the current state does not restart the mode.
                        if (currentMode != ARViewerMode.OBJECT) {
                            onObjectModeSelected()
                        }
                    }

                    1 -> {
                        if (currentMode != ARViewerMode.AR) {
                            onARModeSelected()
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })

        reScanButton.setOnClickListener {
            if (viewerConfig.viewerType == ARViewerType.MARKER) {
                // Clearing the current model means a late markerless or action-button callback
                // sees no model for the abandoned marker.
                viewModel.currentModel = null
                canShowModeSwitch = false

                // Posting the visibility update defers it until after the current click is
                // handled, so the model removal below runs first in this call.
                fragmentView.post {
                    updateUIVisibilityOnMarkerScanStart()
                }

                modelEntity?.let {
                    it.modelHelper.sceneHelper.removeModelFromScene(it)
                    modelEntity = null
                }

                // The one-second delay before re-enabling tracking lets the removed model clear
                // from the scene first. The handler reference is then cleared so the next
                // detection supplies its own.
                fragmentView.postDelayed({
                    arMarkerScanHandler?.setTrackingEnabled(true)
                    arMarkerScanHandler = null
                }, 1000)

                containerHelper?.onMarkerDetectionStateUpdated(false)
            } else if (viewerConfig.viewerType == ARViewerType.MARKERLESS) {
                containerHelper?.onSecondaryActionButtonClicked()
            }
        }
    }
// endregion




// region LiveData Observer
    private fun registerObservers() {
        // Action ID 11 marks the markerless model file fetch
        viewModel.getModelLoadEvent().observerEvent(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> {
                    when (resource.asyncProperties.actionID) {
                        11 -> {
                            showLoaderForMarkerlessModelFetch(resource.asyncProperties)
                        }
                    }
                }

                ResourceStatus.ERROR -> {
                    when (resource.asyncProperties.actionID) {
                        11 -> {
                            contentLoaderHelper.showError(resource.asyncProperties, resource.zcException)
                        }
                    }
                }

                ResourceStatus.SUCCESS -> {
                    when (resource.asyncProperties.actionID) {
                        11 -> {
                            val modelFile = resource.data

                            // A successful fetch with no file, or with no current model, is
                            // silently ignored rather than shown as an error.
                            if (modelFile != null) {
                                viewModel.currentModel?.let {
                                    onMarkerlessModelFileAvailable(it, modelFile)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Marker sets are observed only for the marker viewer type, so markerless viewers never
        // start a marker session.
        if (viewerConfig.viewerType == ARViewerType.MARKER) {
            viewModel.markerArSets.observe(viewLifecycleOwner) { resource ->
                when (resource.status) {
                    ResourceStatus.LOADING -> {
                        showLoaderForMarkerDetailsFetch(resource.asyncProperties)
                    }

                    ResourceStatus.ERROR -> {
                        contentLoaderHelper.showError(resource.asyncProperties, resource.zcException)
                    }

                    ResourceStatus.SUCCESS -> {
                        val markerList = resource.data

                        // A success with a null marker list is treated as a failure and shows the
                        // generic error message.
                        if (markerList != null) {
                            prepareMarkerImagesAndStartSession(resource.asyncProperties, markerList)
                        } else {
                            val errorMsg = mActivity.getString(R.string.commonerror_erroroccured)
                            contentLoaderHelper.showError(errorMsg)
                        }
                    }
                }
            }
        }
    }
// endregion

// region ARMarkerScanFragment Communicator Implementation
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        when (childFragment) {
            is ARMarkerScanFragment -> {
                // Child scan fragments get this fragment as their controller when they attach,
                // before they can report detections.
                childFragment.setController(this)
            }
        }
    }
// endregion


    private fun checkArCoreStatusAndStartMarkerScan() {
        val arCoreApk = ArCoreApk.getInstance()
        val availability = arCoreApk.checkAvailability(mActivity)
        // The scan starts directly only when ARCore is supported and installed. For any other
        // availability the status layout is shown, and the scan continues only after a successful
        // install.
        if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            checkCameraPermissionAndStartMarkerScan()
        } else {
            configureArCoreStatusLayout(availability, object: ARCoreInstallHelper.ARCoreInstallListener {
                override fun onARCoreInstalled() {
                    checkCameraPermissionAndStartMarkerScan()
                }

                override fun onARCoreInstallFailed() {
                }

            })
        }
    }

    private fun checkCameraPermissionAndStartMarkerScan() {
        // The install status layout is hidden before the permission check, because this path is
        // also reached after an install completes.
        arInstallStatusLayout?.visibility = View.GONE
        val appPermissionRequestCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                fetchMarkersDetailsAndStartSession()
            }

            override fun onPermissionRequestDenied() {
                // Denying camera permission closes the viewer through the same path as the cancel
                // button.
                cancelButton.callOnClick()
            }
        }

        // checkCameraPermission returning true means permission is already held, so the grant
        // callback is invoked directly to start the fetch.
        if (checkCameraPermission(appPermissionRequestCallback)) {
            appPermissionRequestCallback.onPermissionGranted()
        }
    }
}

/*
 * Shows an AR model viewer that works in two ways: a MARKERLESS viewer loads one model file, from
 * cache or by download, into an inline ModelSceneView and can switch to an ARCore plane scene,
 * while a MARKER viewer checks ARCore and camera permission, builds an AugmentedImageDatabase from
 * cached marker images and hands it to a child scan fragment. Downloads and marker lookups report
 * through ARViewModel LiveData, and the observers drive the loader, the top and bottom bars and
 * the scene. The loaded ModelEntity and viewModel.currentModel are shared state: annotation
 * callbacks keep the model's annotation list in step with the scene, and the undo/redo buttons
 * follow SceneActionsDefaultTracker. dataProvider must be assigned, as getInstance does, before
 * onCreate runs; embedState from ARViewerConfig then sets margins, icons, touch interception and
 * camera field of view.
 */
package com.zoho.creator.ui.base.ar

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Session
import com.google.ar.core.exceptions.ImageInsufficientQualityException
import com.zoho.creator.ar.ARSceneFragment
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.ARSceneHelper
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ar.interfaces.OnAnnotationAddListener
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelAnnotaion
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ar.util.SceneActionsDefaultTracker
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.ar.Vector3D
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CustomBottomSheetBehavior
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.OutsideTouchTarget
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import com.zoho.creator.ui.base.ar.interfaces.ARMarkerScanHandler
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.interfaces.ARViewerModeSwitchListener
import com.zoho.creator.ui.base.ar.interfaces.AnnotationActionSelectListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.interfaces.TagAnnotationInputFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.ARHelpTip
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.ar.model.AnnotationActionType
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.util.StringUtils
import java.io.File
import java.io.FileInputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the listener for model loading, model and annotation gestures, marker scan
 * control, AR plane taps, transformations and camera interaction, and turns each callback into
 * view-model updates and toolbar state.
 */
class ARViewerFragment : ZCFragment(),
    ModelEntityLoadListener, ModelActionsListener, ModelGestureListener,
    AnnotationGestureListener, MarkerARSceneController,
    OnARPlaneTapListener, ModelTranformationListener, CameraObserver {
    /**
     * Supplies the input data, helper and config. onCreate reads it on both branches, so it must
     * be assigned before the fragment is created, as getInstance does; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataProvider: ARViewerDataProvider
    /**
     * Read again from dataProvider on every onCreate. updateEmbedState changes its embedState in
     * place, and most of the derived flags at the end of the class read it.
     */
    private lateinit var viewerConfig: ARViewerConfig
    internal lateinit var viewModel: ARViewModel
    internal lateinit var mActivity: ZCBaseActivity
    /**
     * Told before and after a switch between OBJECT and AR. onPreARViewerModeSelect fires first;
     * onARViewerModeSelected fires once the views match the new mode.
     */
    var modeSwitchListener: ARViewerModeSwitchListener? = null
    /**
     * Owns the loading and error overlay. Every fetch path shows the loader through it, and
     * updateViewOnModelLoadedInScene or updateUIVisibilityOnMarkerScanStart hides it.
     */
    internal lateinit var contentLoaderHelper: ContentLoaderUIHelper
    private var containerHelper: ARViewerFragmentContainerHelper? = null
    private lateinit var modelNameView: TextView

    /**
     * Set by onMarkerDetected, which also turns tracking off. A rescan turns tracking back on
     * through this handler one second later and then clears it, so a rescan with no detected
     * marker leaves tracking as it is.
     */
    private var arMarkerScanHandler: ARMarkerScanHandler? = null

    // ==================== Mode State ====================

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT
    /**
     * Becomes true once a model is in a scene and false again on a marker rescan.
     * isModelSwitchTabEnabled requires it, so the OBJECT/AR tabs stay hidden while no model is
     * loaded. currentMode above is set for each viewer type in onViewCreated.
     */
    private var canShowModeSwitch = false

    // ==================== Model Features ====================
    private var modelEntity: ModelEntity? = null

    // ==================== Model Actions Tracker ====================
    private val modelActionsTracker by lazy { SceneActionsDefaultTracker() }

    /**
     * Computed on first use and cached. Only recenterAnnotationOnBottomSheetHeightUpdated reads
     * it, adding it to the bottom sheet height.
     */
    private val navigationBarHeight by lazy {
        ZCBaseUtilKt.getNavigationBarHeight2(mActivity)
    }

    // ==================== Views ====================
    private lateinit var fragmentView: CustomCoordinatorLayout
    /**
     * contentLayout is hidden while loading and is shifted by
     * recenterAnnotationOnBottomSheetHeightUpdated to lift an annotation above an open bottom
     * sheet.
     */
    private lateinit var contentLayout: FrameLayout
    private lateinit var topBarLayout: View
    private lateinit var bottombarIconSeperator: View
    private lateinit var modeTabLayout: TabLayout
    private lateinit var tabLayoutContainer: View
    private lateinit var contentOverlayLayout: View
    private lateinit var bottomBarLayout: View
    /**
     * Null until the help tip button is first tapped, when prepareHelpTipLayout inflates it from
     * its ViewStub.
     */
    private var helpTipsLayout: RecyclerView? = null
    private lateinit var undoIconView: View
    private lateinit var redoIconView: View
    private lateinit var recenterIconView: View
    private lateinit var helpTipIconView: View
    /**
     * Inline scene for OBJECT mode, inflated lazily by createModelSceneView. It stays null until a
     * markerless model file arrives or object mode is first selected, and it is paused and resumed
     * with the fragment lifecycle.
     */
    private var modelSceneView: ModelSceneView? = null
    private lateinit var arFragmentContainer: FrameLayout
    /**
     * Inflated on first need by configureArCoreStatusLayout and hidden again once the ARCore and
     * camera checks pass.
     */
    private var arInstallStatusLayout: View? = null
    private lateinit var reScanButton: View
    private lateinit var cancelButton: View
    private lateinit var actionButton: TextView
    private lateinit var actionButton2: TextView
    private lateinit var descriptionView: TextView
    /**
     * Bottom sheet holding the annotation Edit/Delete menu. It is inflated once by
     * prepateAnnotationActionBottomSheet and reused for every annotation.
     */
    private var annotationActionsMenuLayout: View? = null


    companion object {
        @JvmStatic
        fun getInstance(dataProvider: ARViewerDataProvider): ARViewerFragment {
            // The only shown way to set dataProvider before onCreate reads it.
            val fragment = ARViewerFragment()
            fragment.dataProvider = dataProvider
            return fragment
        }
    }

    /**
     * Receives cancel, primary and secondary action clicks and the marker detection state. Every
     * call site uses ?., so without a helper those buttons do nothing.
     */
    fun setContainerHelper(containerHelper: ARViewerFragmentContainerHelper?) {
        this.containerHelper = containerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host activity to be a ZCBaseActivity; otherwise the cast throws
        // ClassCastException.
        mActivity = activity as ZCBaseActivity
        // The view model is scoped to this fragment and outlives configuration changes.
        // isDataAvailable decides whether the input data and helper still need to be pushed into
        // it. A retained view model keeps its current model and annotation edits, and only the
        // config is read again.
        viewModel = ViewModelProvider(this).get(ARViewModel::class.java)
        viewerConfig = if (!viewModel.isDataAvailable()) {
            viewModel.setData(dataProvider.getViewerInputData())
            viewModel.setViewModelHelper(dataProvider.getHelperClass())
            dataProvider.getViewerConfig()
        } else {
            dataProvider.getViewerConfig()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with the activity's inflater. The root must be a CustomCoordinatorLayout,
        // because onViewCreated casts it.
        return LayoutInflater.from(mActivity).inflate(R.layout.ar_viewer_content_layout, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view as CustomCoordinatorLayout
        // currentModel is seeded once from the input model's clone() and then kept in the view
        // model. Annotation edits go to that object rather than the input model, and a recreated
        // view finds them still there.
        if (viewModel.currentModel == null) {
            viewModel.inputData.inputARModel?.let {
                viewModel.currentModel = it.clone()
            }
        }
        prepareViews(view)
        registerObservers()
        ARAssetManager.getLifecycleObserverForAssetClean()
        // Removing the observer before adding it keeps ARAssetManager registered with the activity
        // lifecycle exactly once, however often the view is recreated.
        mActivity.lifecycle.removeObserver(ARAssetManager)
        mActivity.lifecycle.addObserver(ARAssetManager)
        // MARKERLESS starts in OBJECT mode and loads the input model at once. MARKER starts in AR
        // mode and goes through the ARCore check, camera permission, marker fetch and scan.
        when (viewerConfig.viewerType) {
            ARViewerType.MARKERLESS -> {
                currentMode = ARViewerMode.OBJECT
                val inputModel = viewModel.requireInputARModel()
                modelNameView.text = inputModel.name
                loadMarkerlessModel(inputModel)
            }
            ARViewerType.MARKER -> {
                currentMode = ARViewerMode.AR
                checkArCoreStatusAndStartMarkerScan()
            }
        }
    }

    private fun prepareViews(view: View) {
        topBarLayout = view.findViewById(R.id.ar_viewer_topbar_layout)
        cancelButton = view.findViewById(R.id.cancel_btn)
        actionButton = view.findViewById(R.id.action_btn)
        actionButton2 = view.findViewById(R.id.action_btn2)
        tabLayoutContainer = view.findViewById(R.id.tab_layout_container)
        modeTabLayout = view.findViewById(R.id.tab_layout)
        bottomBarLayout = view.findViewById(R.id.ar_viewer_bottom_bar_layout)
        modelNameView = view.findViewById(R.id.model_name_textview)
        helpTipIconView = view.findViewById(R.id.helptip_icon)
        recenterIconView = view.findViewById(R.id.recenter_icon)
        bottombarIconSeperator = view.findViewById(R.id.icon_seperator)
        redoIconView = view.findViewById(R.id.redo_icon)
        undoIconView = view.findViewById(R.id.undo_icon)
        contentLayout = view.findViewById(R.id.ar_content_layout)
        contentOverlayLayout = view.findViewById(R.id.content_overlay_layout)
        arFragmentContainer = view.findViewById<FrameLayout>(R.id.ar_fragment_place)
        descriptionView = view.findViewById(R.id.description_view)
        // Top bar margins depend on embedState. They are set here before the bar shows, and again
        // from updateUIOnEmbedStateChanged.
        updateTopBarMargin()
        // Wraps the existing background in a rounded ripple selector. The action buttons and the
        // rescan button get the same wrapper, with the rescan button using a different radius.
        cancelButton.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_topbar_bg_radius).toInt(),
            cancelButton.background
        )
        // Text, colour and size of the primary action follow embedState; see updateActionIconUI.
        updateActionIconUI()
        updateTabLayoutUI()
        actionButton.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_topbar_bg_radius).toInt(),
            actionButton.background
        )
        updateSecondaryActionIconUI()
        actionButton2.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_topbar_bg_radius).toInt(),
            actionButton2.background
        )
        helpTipIconView.background = rippleBgForBottomBarIcons(helpTipIconView)
        recenterIconView.background = rippleBgForBottomBarIcons(recenterIconView)
        // Recenter starts disabled. onCameraBeingInteracted or focusing an annotation enables it,
        // and tapping it disables it again.
        recenterIconView.isEnabled = false
        // Undo/redo and their separator exist only when annotations may be edited, and their click
        // listeners are registered only in that case. Both start disabled until the tracker has
        // actions.
        if (viewerConfig.isModelAnnotationAllowed) {
            bottombarIconSeperator.visibility = View.VISIBLE
            redoIconView.visibility = View.VISIBLE
            undoIconView.visibility = View.VISIBLE
            redoIconView.background = rippleBgForBottomBarIcons(redoIconView)
            undoIconView.background = rippleBgForBottomBarIcons(undoIconView)
            redoIconView.isEnabled = false
            undoIconView.isEnabled = false
        } else {
            redoIconView.visibility = View.GONE
            undoIconView.visibility = View.GONE
            bottombarIconSeperator.visibility = View.GONE
        }
        reScanButton = view.findViewById<View>(R.id.rescan_button)
        val textColor: Int = ZCBaseUtilKt.getThemeTextColor(mActivity)
        val scanText: TextView = reScanButton.findViewById(R.id.action_icon)
        scanText.setTextColor(textColor)
        val labelScan = reScanButton.findViewById<TextView>(R.id.label_textview)
        labelScan.setTextColor(textColor)
        // For MARKERLESS the bottom button gets the scan label, and its click is forwarded as the
        // secondary action instead of a rescan.
        if (viewerConfig.viewerType == ARViewerType.MARKERLESS) {
            labelScan.setText(mActivity.getString(R.string.ar_label_scan))
        }
        // Stays hidden until updateScanOptionVisibility decides it should show.
        reScanButton.visibility = View.GONE
        reScanButton.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_default_bg_radius).toInt(),
            reScanButton.background
        )
        val contentLoadingLayout = fragmentView.findViewById<View>(R.id.content_loading_layout)
        // The observers registered next use contentLoaderHelper, so it is built first.
        contentLoaderHelper = ContentLoaderUIHelper(mActivity, contentLoadingLayout)

        // Following code is to dismiss description-view onclicking outside of itself.
        val targetWrapper: OutsideTouchTarget = object : OutsideTouchTarget {
            override fun getTargetView(): View {
                return descriptionView
            }

            override fun interceptTouchEvent(event: MotionEvent): Boolean {
                // This target claims outside touches only while the description view is visible.
                // It is registered on both the activity and this layout.
                return descriptionView.visibility == View.VISIBLE
            }

            override fun onOutsideTouchDetected(): Boolean {
                dismissTagAnnotationDescriptionView()
                return false
            }
        }
        mActivity.addOutsideTouchTarget(targetWrapper)
        fragmentView.addOutsideTouchTarget(targetWrapper)

        registerListeners(view)
    }

// region Listener Management
    private fun registerListeners(view: View) {
        // Both top-bar buttons only forward to the container. The primary button passes the
        // working currentModel, which is null during a marker scan after a rescan.
        cancelButton.setOnClickListener {
            containerHelper?.onCancelButtonClicked()
        }

        actionButton.setOnClickListener {
            containerHelper?.onActionButtonClicked(viewModel.currentModel)
        }

        actionButton2.setOnClickListener {
            containerHelper?.onSecondaryActionButtonClicked()
        }

        // The help tip list is inflated on the first tap. The toggle is posted so it runs after
        // the new view is attached; it shows the list when it is GONE and hides it otherwise.
        helpTipIconView.setOnClickListener {
            if (helpTipsLayout == null) {
                val helpTipsViewStub = view.findViewById<View>(R.id.help_tips_viewstub) as ViewStub
                prepareHelpTipLayout(helpTipsViewStub)
            }
            helpTipsLayout?.apply {
                post {
                    setHelpTipsVisibilityWithAnimation(this, visibility == View.GONE)
                }
            }
        }
        // Recenter acts only in OBJECT mode. The button is disabled first, so it stays off until
        // the camera moves again.
        recenterIconView.setOnClickListener {
            if (currentMode == ARViewerMode.OBJECT) {
                recenterIconView.isEnabled = false
                modelEntity?.let {
                    it.modelHelper.sceneHelper.recenterModelInScene(it)
                }
            }
        }

        if (viewerConfig.isModelAnnotationAllowed) {
            // Each undo or redo changes the tracker's stacks, so the enabled state of both buttons
            // is recomputed afterwards.
            redoIconView.setOnClickListener {
                modelActionsTracker.redoLastUndo()
                updateUndoRedoEnableState()
            }

            undoIconView.setOnClickListener {
                modelActionsTracker.undoLastAction()
                updateUndoRedoEnableState()
            }
        }

        // Tab 0 is OBJECT and tab 1 is AR. The currentMode checks let
        // updateViewOnModelLoadedInScene select the tab that matches the mode without switching
        // modes again.
        modeTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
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

        // For MARKER, a rescan drops the current model and entity and restores the scan UI on the
        // next frame. One second later it re-enables tracking through the stored handler, and it
        // reports detection as lost. For MARKERLESS the button acts as the secondary action.
        reScanButton.setOnClickListener {
            if (viewerConfig.viewerType == ARViewerType.MARKER) {
                viewModel.currentModel = null
                canShowModeSwitch = false

                fragmentView.post {
                    updateUIVisibilityOnMarkerScanStart()
                }

                modelEntity?.let {
                    it.modelHelper.sceneHelper.removeModelFromScene(it)
                    modelEntity = null
                }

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
        viewModel.modelLoadEvent.observerEvent(viewLifecycleOwner) { resource ->
            when (resource.status) {
                // Loading, error and success events with other action ids are ignored.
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

                // A success whose path is non-null but arrives with no currentModel is dropped.
                // The path comes either from the cache lookup in loadMarkerlessModel or from a
                // finished download.
                ResourceStatus.SUCCESS -> {
                    when (resource.asyncProperties.actionID) {
                        11 -> {
                            val modelFile = resource.data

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

        // Marker set details are observed only for MARKER viewers. A success hands the sets to
        // prepareMarkerImagesAndStartSession, and a null list is shown as a generic error.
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
                // Each ARMarkerScanFragment gets this fragment as its controller when it attaches.
                // That is how onMarkerDetected and onMarkerModelLoaded get called back.
                childFragment.controller = this
            }
        }
    }
// endregion


    private fun checkArCoreStatusAndStartMarkerScan() {
        // Only SUPPORTED_INSTALLED goes straight to the camera check. Any other availability shows
        // the status layout, whose install button re-enters the camera check once ARCore is
        // installed; a failed install leaves the status layout showing.
        val arCoreApk = ArCoreApk.getInstance()
        val availability = arCoreApk.checkAvailability(mActivity)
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

    /**
     * Hides the ARCore status layout, then fetches marker details once camera permission is
     * granted. A denial is handled as a tap on cancel.
     */
    private fun checkCameraPermissionAndStartMarkerScan() {
        arInstallStatusLayout?.visibility = View.GONE
        val appPermissionRequestCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                fetchMarkersDetailsAndStartSession()
            }

            override fun onPermissionRequestDenied() {
                cancelButton.callOnClick()
            }
        }

        // A true result is taken as permission already held, and the grant path runs at once.
        // Otherwise the callback goes to AppPermissionsUtil with the request.
        if (checkCameraPermission(appPermissionRequestCallback)) {
            appPermissionRequestCallback.onPermissionGranted()
        }
    }
    /**
     * Switches to the inline scene: it creates the scene if needed, hides any ARSceneFragment,
     * shows the content and re-enables help. It then shows the scene, resumes it if the fragment
     * is resumed, and re-attaches the loaded entity to it, since the entity may have been placed
     * in the AR scene.
     */
    private fun onObjectModeSelected() {
        modeSwitchListener?.onPreARViewerModeSelect(ARViewerMode.OBJECT)
        currentMode = ARViewerMode.OBJECT

        if(modelSceneView == null) {
            createModelSceneView()
        }

        updateARSceneFragmentContainerVisibility(false)

        updateActionContentViewStateAfterArCheck()
        recenterIconView.visibility = View.VISIBLE
        reScanButton.visibility = View.GONE

        modelSceneView?.apply {
            // Resuming only while the fragment is resumed keeps the scene paused when the switch
            // happens in the background; onResume resumes it later.
            if (isResumed) {
                resume()
            }
            visibility = View.VISIBLE
            modelEntity?.let {
                modelLoader.reAttachModelEntity(it)
            }
        }

        modeSwitchListener?.onARViewerModeSelected(ARViewerMode.OBJECT)
    }

    /**
     * Shared by both modes after the ARCore checks: it shows the content, refreshes undo/redo from
     * the tracker and enables help.
     */
    private fun updateActionContentViewStateAfterArCheck() {
        contentLayout.visibility = View.VISIBLE
        contentOverlayLayout.visibility = View.VISIBLE
        updateUndoRedoEnableState()
        helpTipIconView.isEnabled = true
    }

    /**
     * Does nothing unless the container holds an ARSceneFragment, so a marker scan fragment is
     * left alone. Transactions are skipped while host is null, that is, while the fragment is not
     * attached. commitNowAllowingStateLoss applies them at once. The container is made visible
     * after the fragment is shown, and hidden before the fragment is hidden.
     */
    private fun updateARSceneFragmentContainerVisibility(visible: Boolean) {
        val fragmentManager = childFragmentManager
        val fragment = fragmentManager.findFragmentById(arFragmentContainer.id)

        if (fragment is ARSceneFragment) {
            if (visible) {
                if (host != null) {
                    childFragmentManager.beginTransaction()
                        .show(fragment)
                        .commitNowAllowingStateLoss()
                }
                arFragmentContainer.visibility = View.VISIBLE
            } else {
                arFragmentContainer.visibility = View.GONE
                if (host != null) {
                    childFragmentManager.beginTransaction()
                        .hide(fragment)
                        .commitNowAllowingStateLoss()
                }
            }
        }
    }

    /**
     * currentMode becomes AR before the availability check, so it stays AR while the status layout
     * is shown. Without ARCore installed, the content and recenter are hidden, undo/redo are
     * disabled and the inline scene is paused. Installing ARCore continues to the camera check.
     */
    private fun onARModeSelected() {
        val availability = ArCoreApk.getInstance().checkAvailability(mActivity)
        currentMode = ARViewerMode.AR

        if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            checkCameraPermissionAndStartARSession()
        } else {
            contentLoaderHelper.hideLoader()
            contentLayout.visibility = View.GONE
            contentOverlayLayout.visibility = View.GONE
            redoIconView.isEnabled = false
            undoIconView.isEnabled = false
            helpTipIconView.isEnabled = true
            recenterIconView.visibility = View.GONE

            modelSceneView?.pause()

            configureArCoreStatusLayout(availability, object : ARCoreInstallHelper.ARCoreInstallListener {
                override fun onARCoreInstalled() {
                    checkCameraPermissionAndStartARSession()
                }

                override fun onARCoreInstallFailed() {
                    // No action needed currently
                }

            })
        }
    }

    /**
     * The status ViewStub is inflated once and reused. When ARCore is not installed or too old,
     * the layout shows a message and an install or update button that starts ARCoreInstallHelper.
     * Every other value, including the transient UNKNOWN_CHECKING, shows the unsupported-device
     * message with no button.
     */
    private fun configureArCoreStatusLayout(availability: ArCoreApk.Availability, listener: ARCoreInstallHelper.ARCoreInstallListener) {
        val layout = arInstallStatusLayout
            ?: fragmentView.findViewById<ViewStub>(R.id.arcore_status_viewstub).inflate()
                .also { arInstallStatusLayout = it }

        layout.visibility = View.VISIBLE
        val statusTextView = layout.findViewById<TextView>(R.id.status_textview)
        val actionButton = layout.findViewById<TextView>(R.id.action_button)

        if (availability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED ||
            availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {

            if (availability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD) {
                statusTextView.text = mActivity.getString(R.string.ar_update_arcore)
                actionButton.text = mActivity.getString(R.string.ui_label_update)
            } else {
                statusTextView.text = mActivity.getString(R.string.ar_install_arcore)
                actionButton.text = mActivity.getString(R.string.ui_label_install)
            }

            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener {
                ARCoreInstallHelper(mActivity, viewLifecycleOwner, listener).startARCoreInstallRequest()
            }
        } else {
            statusTextView.text = mActivity.getString(R.string.ar_unsupported_device_msg)
            actionButton.visibility = View.GONE
        }
    }

    /**
     * On grant, pauses and hides the inline scene and shows the content. It then either creates a
     * new ARSceneFragment, when the container is empty or holds the marker scan fragment, or
     * re-shows and re-wires the existing one. A denial reverts to OBJECT and selects tab 0.
     */
    private fun checkCameraPermissionAndStartARSession() {
        arInstallStatusLayout?.visibility = View.GONE

        val resultCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                modeSwitchListener?.onPreARViewerModeSelect(ARViewerMode.AR)
                currentMode = ARViewerMode.AR

                modelSceneView?.apply {
                    visibility = View.GONE
                    pause()
                }

                updateActionContentViewStateAfterArCheck()
                arInstallStatusLayout?.visibility = View.GONE
                recenterIconView.visibility = View.GONE

                contentLayout.visibility = View.VISIBLE
                contentOverlayLayout.visibility = View.VISIBLE

                val fragmentManager = childFragmentManager
                val existingFragment = fragmentManager.findFragmentById(arFragmentContainer.id)

                // The replace swaps out a marker scan fragment held in the container, just as it
                // fills an empty container.
                if (existingFragment == null || existingFragment is ARMarkerScanFragment) {
                    // The AR scene fragment is added after a short delay
                    arFragmentContainer.visibility = View.VISIBLE
                    modeTabLayout.postDelayed({
                        val fragment = ARSceneFragment()
                        fragment.setARPlaneTapListener(this@ARViewerFragment)
                        // In embedState 0, allowInterceptAllTouchEvents is false, so this passes
                        // true and touches are intercepted only when a node is hit.
                        fragment.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
                        childFragmentManager.beginTransaction()
                            .replace(arFragmentContainer.id, fragment, "MarkerlessARSceneFragment")
                            .commitAllowingStateLoss()
                    }, 250)

                } else if (existingFragment is ARSceneFragment) {
                    updateARSceneFragmentContainerVisibility(true)
                    existingFragment.setARPlaneTapListener(this@ARViewerFragment)
                    existingFragment.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
                }

                modeSwitchListener?.onARViewerModeSelected(ARViewerMode.AR)
            }

            override fun onPermissionRequestDenied() {
                currentMode = ARViewerMode.OBJECT
                modeTabLayout.getTabAt(0)?.select()
            }
        }

        if (checkCameraPermission(resultCallback)) {
            resultCallback.onPermissionGranted()
        }
    }

    /**
     * While the model downloads, the mode tabs, help, recenter, content and undo/redo are hidden.
     * Cancel follows config, and the primary action follows embedState.
     */
    private fun showLoaderForMarkerlessModelFetch(properties: AsyncProperties) {
        tabLayoutContainer.visibility = View.GONE

        if (showCancelButton) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }

        if (showActionIconAlways) {
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }

        helpTipIconView.visibility = View.GONE

        recenterIconView.visibility = View.GONE
        contentLayout.visibility = View.GONE
        updateUndoRedoIconVisibility(View.GONE)

        contentLoaderHelper.showLoader(properties.loaderText)
    }

    /**
     * Marker preparation hides the whole bottom bar and the status layout, not just the icons. The
     * bottom bar comes back in updateViewOnModelLoadedInScene.
     */
    private fun showLoaderForMarkerDetailsFetch(asyncProperties: AsyncProperties) {
        tabLayoutContainer.visibility = View.GONE
        arInstallStatusLayout?.visibility = View.GONE
        if (showActionIconAlways) {
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }
        bottomBarLayout.visibility = View.GONE
        contentLayout.visibility = View.GONE
        contentLoaderHelper.showLoader(asyncProperties.loaderText)
    }

    /**
     * updateViewOnModelLoadedInScene runs before the model is loaded, so the bars appear as soon
     * as the file is ready. The load result reaches onModelEntityLoaded, because this fragment is
     * passed as the load listener.
     */
    private fun onMarkerlessModelFileAvailable(model: ARModel, absolutePath: String) {
        updateViewOnModelLoadedInScene()
        createModelSceneView()
        modelSceneView?.let { modelSceneView ->
            modelSceneView.resume()
            modelSceneView.modelLoader.loadModel(
                ARUtil.getModelData(model, absolutePath), this
            )
        }
    }

    /**
     * canShowModeSwitch is set first because isModelSwitchTabEnabled reads it below. The tab
     * matching currentMode is selected, and the tab listener's guards keep this from switching
     * modes. Recenter and the AR container follow the mode.
     */
    private fun updateViewOnModelLoadedInScene() {
        canShowModeSwitch = true
        if (currentMode == ARViewerMode.AR) {
            modeTabLayout.selectTab(modeTabLayout.getTabAt(1))
            recenterIconView.visibility = View.GONE
            arFragmentContainer.visibility = View.VISIBLE
        } else {
            modeTabLayout.selectTab(modeTabLayout.getTabAt(0))
            recenterIconView.visibility = View.VISIBLE
            arFragmentContainer.visibility = View.GONE
        }

        if (showCancelButton) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }

        if (isModelSwitchTabEnabled) {
            tabLayoutContainer.visibility = View.VISIBLE
        } else {
            tabLayoutContainer.visibility = View.GONE
        }

        helpTipIconView.visibility = View.VISIBLE

        // With editing allowed, the primary action and undo/redo are shown. Otherwise the action
        // shows when done is enabled or embedState is 0 or 1.
        if (viewerConfig.isModelAnnotationAllowed) {
            actionButton.visibility = View.VISIBLE
            updateUndoRedoEnableState()
            updateUndoRedoIconVisibility(View.VISIBLE)
        } else {
            if (viewerConfig.isDoneActionEnabled || showActionIconAlways) {
                actionButton.visibility = View.VISIBLE
            } else {
                actionButton.visibility = View.GONE
            }
        }
        updateScanOptionVisibility()
        topBarLayout.visibility = View.VISIBLE
        bottomBarLayout.visibility = View.VISIBLE
        contentLoaderHelper.hideLoader()
        contentLayout.visibility = View.VISIBLE
    }

    /**
     * Markerless with the scan option uses the top-bar scan button in embedState 0 and the bottom
     * rescan button in other states. Without the option, the bottom button shows only for a MARKER
     * viewer whose scan fragment is in place with a current model, and the top-bar button is
     * hidden. Example: markerless, scan option on, embedState 1 gives a visible bottom button and
     * actionButton2 GONE.
     */
    private fun updateScanOptionVisibility() {
        if (isScanOptionEnabled) {
            if (showTopBarScanButton) {
                reScanButton.visibility = View.GONE
                actionButton2.visibility = View.VISIBLE
            } else {
                reScanButton.visibility = View.VISIBLE
                actionButton2.visibility = View.GONE
            }
        } else {
            if (isRescanEnabled()) {
                reScanButton.visibility = View.VISIBLE
            } else {
                reScanButton.visibility = View.GONE
            }

            actionButton2.visibility = View.GONE
        }
    }

    /**
     * A ViewStub is removed from the hierarchy after its first inflate, so the early return is
     * what stops a second lookup from finding nothing.
     */
    private fun createModelSceneView() {
        if (modelSceneView != null) {
            return
        }
        val viewStub =
            fragmentView.findViewById<ViewStub>(R.id.model_scene_viewstub)
        val modelSceneView = viewStub.inflate() as ModelSceneView
        // Requests a translucent surface format and applies the embedState-dependent touch
        // interception and field of view. updateUIOnEmbedStateChanged reapplies the last two.
        modelSceneView.holder.setFormat(PixelFormat.TRANSPARENT)
        modelSceneView.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
        modelSceneView.setVerticalFov(cameraFov)

        this.modelSceneView = modelSceneView
    }

    private fun updateUndoRedoIconVisibility(visibility: Int) {
        undoIconView.visibility = visibility
        redoIconView.visibility = visibility
        bottombarIconSeperator.visibility = visibility
    }

    /**
     * A cached file for this url and file key is posted as a success directly, with the same
     * actionID and loader text a download uses. Both routes therefore end in the same observer
     * branch.
     */
    private fun loadMarkerlessModel(model: ARModel) {
        val modelDownloadUrl = viewModel.getModelDownloadUrl(model)
        val availableModelFile = ARAssetManager.getCachedModelFile(
            mActivity, viewModel.requireComponent(),
            modelDownloadUrl, model.getModelFileKey()
        )
        val asyncProperties = AsyncProperties(viewModel)
        // Action id of the model download
        asyncProperties.actionID = 11
        asyncProperties.loaderText = mActivity.getString(R.string.ar_message_downloadingmodel)
        if (availableModelFile != null) {
            viewModel.modelLoadEvent
                .postValue(
                    ViewModelEvent(
                        Resource.success(availableModelFile.absolutePath, asyncProperties)
                    )
                )
        } else {
            downloadModel(modelDownloadUrl, model.getModelFileKey(), asyncProperties)
        }
    }

    /**
     * Each listener callback becomes a ViewModelEvent on modelLoadEvent. postValue can be called
     * from any thread, and the observer receives the event on the main thread. Errors become a
     * ZCException built by FileDownloader from the error code and message.
     */
    private fun downloadModel(
        modelDownloadUrl: URLPair,
        modelFileKey: String,
        asyncProperties: AsyncProperties
    ) {
        ARAssetManager.loadModelAsset(
            mActivity,
            viewModel.requireComponent(),
            modelDownloadUrl,
            object : ARAssetLoadListener {
                override fun onAssetDownloadStarted(url: URLPair) {
                    viewModel.modelLoadEvent
                        .postValue(ViewModelEvent(Resource.loading(asyncProperties)))
                }

                override fun onAssetAvailable(file: File, url: URLPair, index: Int) {
                    viewModel.modelLoadEvent
                        .postValue(
                            ViewModelEvent(
                                Resource.success(file.absolutePath, asyncProperties)
                            )
                        )
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    viewModel.modelLoadEvent
                        .postValue(
                            ViewModelEvent(
                                Resource.failure(
                                    FileDownloader.getZCExceptionForError(
                                        mActivity,
                                        errorCode,
                                        errorMessage
                                    ),
                                    asyncProperties
                                )
                            )
                        )
                }

            },
            modelFileKey
        )
    }

    /**
     * Marker sets come from the input when the list is non-empty, and are otherwise fetched by id.
     * With neither, the host activity is finished.
     */
    private fun fetchMarkersDetailsAndStartSession() {
        val properties = AsyncProperties(viewModel).apply {
            loaderType = 998
            loaderText = mActivity.getString(R.string.ar_message_preparingmarkers)
        }
        val inputMarkerSets = viewModel.inputData.inputMarkerSets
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

    /**
     * The loader is shown again with these properties before the cache check. Missing sets are
     * downloaded and the callback then continues; if every set is cached, the session starts at
     * once.
     */
    private fun prepareMarkerImagesAndStartSession(
        properties: AsyncProperties,
        sets: List<ARSet>
    ) {
        showLoaderForMarkerDetailsFetch(properties)
        ARAssetManager.coroutineScope {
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


    /**
     * Ids of the sets whose marker images are not all in the cache; incomplete sets are cleared so
     * that they are downloaded whole.
     */
    private fun unavailableMarkerSets(sets: List<ARSet>): List<String> {
        return ARAssetManager.checkMarkerAssetsCache(mActivity, viewModel.requireComponent(), sets, true)
    }

    /**
     * Download callbacks may come off the main thread, so their results are posted to the view.
     */
    private fun markerDownloadCallback(sets: List<ARSet>): ARAssetLoadListener {
        return object : ARAssetLoadListener {
            override fun onAssetDownloadStarted(url: URLPair) {
            }

            override fun onAssetAvailable(file: File, url: URLPair, loadedFrom: Int) {
                // onMarkerImagesAvailable receives all sets, not only the downloaded ones, so the
                // database is filled from every cached image.
                fragmentView.post { onMarkerImagesAvailable(sets) }
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                fragmentView.post {
                    // A null exception message is shown as an empty error text.
                    contentLoaderHelper.showError(FileDownloader.getZCExceptionForError(mActivity, errorCode, errorMessage).message ?: "")
                }
            }
        }
    }

    /**
     * Bitmaps are decoded and added off the main thread; the scan starts back on the main thread.
     */
    private suspend fun markerImagesCoroutine(session: Session, sets: List<ARSet>) {
        val augmentedImageDatabase = AugmentedImageDatabase(session)
        withContext(Dispatchers.IO) {
            addMarkerImagesToAugmentedImageDb(augmentedImageDatabase, sets)
        }
        onAugmentedImageDbPrepared(session, augmentedImageDatabase)
    }

    internal fun onMarkerImagesAvailable(sets: List<ARSet>) {
        // Creating an ARCore Session can throw. In that case the stack trace is printed and the
        // method returns without starting the scan.
        val session = try {
            Session(mActivity)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Launched in the view lifecycle's scope, so the preparation is cancelled if the view is
        // destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            markerImagesCoroutine(session, sets)
        }
    }


    /**
     * Each image is looked up under the markers cache directory by set name, model name and
     * fileKey, and added under its fileKey as the image name; missing files are skipped. A
     * low-quality image is reported once, by a long toast after all sets are processed. Other
     * decode or add failures are dropped without notice.
     */
    suspend fun addMarkerImagesToAugmentedImageDb(
        augmentedImageDatabase: AugmentedImageDatabase,
        sets: List<ARSet>
    ) {
        var insufficientQualitImageFound = false
        val options: BitmapFactory.Options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val markerCacheKey = ARAssetManager.getMarkersCacheDir(mActivity, viewModel.requireComponent())

        sets.forEach { set ->
            set.models.forEach { model ->
                val markers = model.markers
                if (markers != null) {
                    // For set "S", model "M" and file key "k", the image file is the cache
                    // directory plus /S/M/k.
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

        // The toast is switched to Dispatchers.Main because markerImagesCoroutine runs this on
        // Dispatchers.IO.
        if (insufficientQualitImageFound) {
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



    /**
     * Shows the scan UI, then replaces the container's content with a scan fragment built from the
     * session and database. When that fragment attaches, onAttachFragment sets its controller.
     */
    internal fun onAugmentedImageDbPrepared(
        session: Session,
        augmentedImageDatabase: AugmentedImageDatabase
    ) {
        updateUIVisibilityOnMarkerScanStart()
        val arFragment = ARMarkerScanFragment.getInstance(session, augmentedImageDatabase)
        arFragment.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(arFragmentContainer.id, arFragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * In embedState 0 or 1 the top bar stays, with cancel and action but no tabs; in other states
     * the top bar is hidden. Rescan and the bottom bar stay hidden until a model loads.
     */
    private fun updateUIVisibilityOnMarkerScanStart() {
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


    /**
     * Reads the tracker directly, so it has to be called after anything that adds, removes, moves
     * or edits an annotation, and after undo or redo.
     */
    private fun updateUndoRedoEnableState() {
        undoIconView.isEnabled = modelActionsTracker.isActionsAvailableToUndo()
        redoIconView.isEnabled = modelActionsTracker.isActionsAvailableToRedo()
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment keeps its scene paused; onHiddenChanged resumes it when the fragment
        // is shown.
        if (!isHidden) {
            resumeObjectModeIfRequired()
        }
    }

    override fun onPause() {
        super.onPause()
        // The inline scene is paused whatever the mode; onResume resumes it only in OBJECT mode.
        modelSceneView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        modelSceneView?.destroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // OBJECT pauses or resumes the inline scene. AR forwards the hidden flag to every
        // ARSceneFragment child, but only while the fragment has a host.
        when (currentMode) {
            ARViewerMode.OBJECT -> {
                if (hidden) {
                    modelSceneView?.pause()
                } else {
                    resumeObjectModeIfRequired()
                }
            }
            ARViewerMode.AR -> {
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

    private fun resumeObjectModeIfRequired() {
        if (currentMode == ARViewerMode.OBJECT) {
            modelSceneView?.resume()
        }
    }


    private fun prepareHelpTipLayout(stub: ViewStub) {
        // Guarded so the stub is inflated once. The list starts GONE at alpha 0.2, the value the
        // hide animation ends at, so each show fades from 0.2 to 1.
        if (helpTipsLayout != null) {
            return
        }
        val recyclerView = stub.inflate() as RecyclerView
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
                HelpTipsAdapter(mActivity, getHelpTipItems(viewerConfig.isModelAnnotationAllowed))
        }
        helpTipsLayout = recyclerView

        // Hides the help list on an outside tap while it is visible. Like the description target,
        // it is registered on both the activity and this layout.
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

    private fun setHelpTipsVisibilityWithAnimation(helpTipsRecyclerview: RecyclerView, showTip: Boolean) {
        // The visibility checks keep a running show or hide from restarting. Show sets VISIBLE at
        // the start and fades to 1 over 200 ms; hide fades to 0.2 over 100 ms and sets GONE at the
        // end.
        if (showTip) {
            if (helpTipsRecyclerview.visibility != View.VISIBLE) {
                helpTipsRecyclerview.animate()
                    .alpha(1F)
                    .setInterpolator(DecelerateInterpolator(2f))
                    .setDuration(200L)
                    .withStartAction { helpTipsRecyclerview.visibility = View.VISIBLE }
                    .start()
            }
        } else {
            if (helpTipsRecyclerview.visibility != View.GONE) {
                helpTipsRecyclerview.animate()
                    .alpha(.2F)
                    .setInterpolator(AccelerateInterpolator(.5f))
                    .setDuration(100L)
                    .withEndAction { helpTipsRecyclerview.visibility = View.GONE }
                    .start()
            }
        }
    }

    /**
     * Circular ripple drawn over the icon's existing background.
     */
    private fun rippleBgForBottomBarIcons(view: View): Drawable {
        return ZCBaseUtilKt.getCircleSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_default_ripple_color
            ), true, view.background
        )
    }

    /**
     * Returns the root CustomCoordinatorLayout, which exists only after onViewCreated.
     */
    override fun getFragmentView(): View {
        return fragmentView
    }

    /**
     * Shows the input sheet on the activity's fragment manager, not on childFragmentManager. The
     * sheet reports to the listener passed in.
     */
    private fun getDataForTagAnnotation(
        actionType: AnnotationActionType,
        rootTag: ARModelAnnotation,
        dataListener: TagAnnotationInputFragmentContainerHelper
    ){
        val bottomSheet = TagAnnotationInputBottomSheet.getInstance(
            actionType,
            rootTag,
            dataListener
        )
        bottomSheet.show(mActivity.supportFragmentManager, "TagAnnotationInputBottomSheet")
    }

    /**
     * Reuses the menu layout. Each call replaces the adapter's click listener with one bound to
     * this annotation and callback, then expands the sheet on the next frame so the state change
     * happens after layout.
     */
    private fun showAnnotationActionsMenu(annotation: ARModelAnnotation, clickListener: AnnotationActionSelectListener) {
        val menuLayout =
            annotationActionsMenuLayout ?: prepateAnnotationActionBottomSheet()
        annotationActionsMenuLayout = menuLayout
        val bottomSheetBehavior = BottomSheetBehavior.from(menuLayout)
                as CustomBottomSheetBehavior<*>
        val titleTextView = menuLayout.findViewById<TextView>(R.id.menu_title_textview)
        val menuRecyclerview = menuLayout.findViewById<RecyclerView>(R.id.menu_item_recyclerview)
        val adapter = menuRecyclerview.adapter as AnnotationActionsMenuAdapter
        titleTextView.text = annotation.title
        (menuRecyclerview.adapter as AnnotationActionsMenuAdapter).setItemViewClickListener(
            AnnotationActionMenuClickListener(
                bottomSheetBehavior,
                clickListener,
                annotation,
                adapter
            )
        )
        menuLayout.post { bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    /**
     * Inflates the menu stub once. The sheet starts hidden with collapse skipped, so it moves
     * straight between hidden and expanded. The menu offers Edit, then Delete.
     */
    private fun prepateAnnotationActionBottomSheet(): View{
        val menuLayout = fragmentView.findViewById<ViewStub>(R.id.menu_viewstub)
            .inflate()
        val behavior = BottomSheetBehavior.from(menuLayout)
            as CustomBottomSheetBehavior<*>
        behavior.skipCollapsed = true
        behavior.isHideable = true
        behavior.isFocusableModeEnabled = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        val transparentView = fragmentView.findViewById<View>(R.id.bottom_sheet_transparent_view)
        behavior.setTransparentView(transparentView)
        val menuRecyclerview = menuLayout.findViewById<RecyclerView>(R.id.menu_item_recyclerview)
        menuRecyclerview.layoutManager = LinearLayoutManager(
            mActivity,
            RecyclerView.VERTICAL,
            false
        )
        val contentlist = ArrayList<AnnotationActionType>()
        contentlist.add(AnnotationActionType.EDIT)
        contentlist.add(AnnotationActionType.DELETE)

        menuRecyclerview.adapter = AnnotationActionsMenuAdapter(
            mActivity, contentlist
        )

        return menuLayout
    }

    /**
     * Annotation tips are listed only when the flag is true. The order is annotate, rotate, zoom,
     * move annotation, move model; without the flag, three tips remain.
     */
    private fun getHelpTipItems(isWritePermissionAvailable: Boolean):ArrayList<ARHelpTip>{
        val list : ArrayList<ARHelpTip> = ArrayList()
        if(isWritePermissionAvailable){
            list.add(ARHelpTip.ANNOTATE_MODEL)
        }
        list.add(ARHelpTip.ROTATE_MODEL)
        list.add(ARHelpTip.ZOOM_MODEL)
        if(isWritePermissionAvailable) {
            list.add(ARHelpTip.MOVE_ANNOTATION)
        }
        list.add(ARHelpTip.MOVE_MODEL)
        return list
    }

    /**
     * Stops tracking as soon as a marker is detected, and keeps the handler so the rescan button
     * can restart it.
     */
    override fun onMarkerDetected(arMarkerScanHandler: ARMarkerScanHandler, arModel: ARModel) {
        viewModel.currentModel = arModel
        arMarkerScanHandler.setTrackingEnabled(false)
        this.arMarkerScanHandler = arMarkerScanHandler
        containerHelper?.onMarkerDetectionStateUpdated(true)
    }

    /**
     * A model from a detected marker goes through the same listener and annotation setup as a
     * markerless load; then its name is shown and the bars appear.
     */
    override fun onMarkerModelLoaded(arMarkerScanHandler: ARMarkerScanHandler, modelEntity: ModelEntity, arModel: ARModel) {
        onModelEntityLoaded(modelEntity)
        modelNameView.text = arModel.name
        updateViewOnModelLoadedInScene()
    }

    /**
     * Registers this fragment on the entity, adding the gesture listener and undo tracker only
     * when editing is allowed. Saved annotations from currentModel are re-added with a non-client
     * ModelClientActionData. onAnnotationAdded therefore does not append them to the list again,
     * but still wires their gestures.
     */
    override fun onModelEntityLoaded(modelEntity: ModelEntity) {
        this.modelEntity = modelEntity
        if(viewerConfig.isModelAnnotationAllowed) {
            modelActionsTracker.attachTo(modelEntity)
            modelEntity.registerGestureListener(this)
        }
        modelEntity.registerModelActionsListener(this)
        modelEntity.registerModelTransformationListener(this)
        // The camera interaction listener is registered only when the scene helper has a camera
        // helper.
        modelEntity.modelHelper.sceneHelper.cameraHelper?.registerCameraInteractionListener(this)
        val currentModel = viewModel.currentModel
        currentModel?.annotations?.forEach { annotation ->
            val modelAnnotation = ModelAnnotaion(ModelAnnotaion.Type.TAG)
            modelAnnotation.tag = annotation
            modelAnnotation.data = AnnotationData(annotation.title, annotation.description)
            val geoPoint: Vector3D = annotation.geometryPosition
            val camPoint: Vector3D = annotation.cameraPosition
            modelEntity.modelHelper.addAnnotationToModel(
                modelEntity, modelAnnotation, Point3(
                    geoPoint.x,
                    geoPoint.y,
                    geoPoint.z
                ), Point3(camPoint.x, camPoint.y, camPoint.z),
                ModelClientActionData(false)
            )
        }
    }

    override fun onAnnotationAdded(
        annotationEntity: AnnotationEntity,
        modelClientActionData: ModelClientActionData
    ) {
        // Only client actions add the tagged annotation to currentModel.annotations, and the list
        // is created first when it is null.
        if (modelClientActionData.isClientAction) {
            val annotation = annotationEntity.annotation.tag
            if (annotation is ARModelAnnotation) {
                viewModel.currentModel?.let { model ->
                    if (model.annotations == null) {
                        model.annotations = ArrayList()
                    }
                    model.annotations?.add(annotation)
                }

            }
        }

        // The gesture listener and moving are set for non-client adds and for client adds of type
        // 1. Other client action types skip them.
        if (!modelClientActionData.isClientAction || (modelClientActionData.isClientAction && modelClientActionData.clientActionType == 1)) {
            annotationEntity.registerGestureListener(this)
            annotationEntity.allowAnnotationMove = viewerConfig.isModelAnnotationAllowed
        }

        updateUndoRedoEnableState()
    }

    override fun onAnnotationDeleted(
        annotationEntity: AnnotationEntity,
        modelClientActionData: ModelClientActionData
    ) {
        // Removes the tagged annotation from currentModel whether or not the delete is a client
        // action, so removals driven by undo also update the list.
        val annotation = annotationEntity.annotation.tag
        if (annotation is ARModelAnnotation) {
            viewModel.currentModel?.annotations?.remove(annotation)
        }

        updateUndoRedoEnableState()
    }

    override fun onAnnotationMoved(
        annotationEntity: AnnotationEntity,
        oldPosition: Point3,
        oldCameraPosition: Point3,
        toPosition: Point3,
        toCameraPosition: Point3,
        modelClientActionData: ModelClientActionData
    ) {
        // The tag is the same ARModelAnnotation held in currentModel.annotations. Updating its
        // positions here updates the model without searching the list.
        val annotation = annotationEntity.annotation.tag
        if (annotation is ARModelAnnotation) {
            annotation.geometryPosition = getVector3d(toPosition)
            annotation.cameraPosition = getVector3d(toCameraPosition)
        }

        updateUndoRedoEnableState()
    }

    override fun onAnnotationDataUpdated(
        annotationEntity: AnnotationEntity,
        oldAnnotationData: AnnotationData?,
        newAnnotationData: AnnotationData?,
        modelClientActionData: ModelClientActionData
    ) {
        // Only the undo/redo state changes here; this method does not copy title or description
        // back to the tag.
        updateUndoRedoEnableState()
    }

    override fun onModelLongPressed(
        modelEntity: ModelEntity,
        hitPosition: Point3,
        cameraPosition: Point3
    ) {
        // A long press on the model drops a new tag at the hit point with a suggested numeric
        // title. Once the entity exists, the input bottom sheet asks for its text.
        // ModelClientActionData(true, 1) makes onAnnotationAdded store the tag and wire its
        // gestures.
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        val modelAnnotation = ARModelAnnotation()
        modelAnnotation.title = getAnnotationLabelSuggestion()
        modelAnnotation.geometryPosition = getVector3d(hitPosition)
        modelAnnotation.cameraPosition = getVector3d(cameraPosition)
        val annotation = ModelAnnotaion(ModelAnnotaion.Type.TAG)
        annotation.tag = modelAnnotation
        annotation.data = AnnotationData(modelAnnotation.title, modelAnnotation.description)
        modelEntity.modelHelper.addAnnotationToModel(
            modelEntity,
            annotation,
            hitPosition,
            cameraPosition,
            ModelClientActionData(
                true,
                1
            ),
            object : OnAnnotationAddListener{
                override fun onAnnotationEntityAdded(annotationEntity: AnnotationEntity) {
                    getDataForTagAnnotationAndUpdateEntity(annotationEntity, modelAnnotation)
                }
            }
        )
    }

    private fun getVector3d(point3: Point3): Vector3D{
        return Vector3D(point3.x, point3.y, point3.z)
    }

    private fun getDataForTagAnnotationAndUpdateEntity(
        annotationEntity: AnnotationEntity,
        annotation: ARModelAnnotation
    ){
        getDataForTagAnnotation(
            AnnotationActionType.ADD,
            annotation,
            TagAnnotationInputListener(annotationEntity, this)
        )
    }

    /**
     * Shifts the content up so the annotation sits in the middle of the gap between the top bar
     * and the sheet plus navigation bar. A height of 0 or less resets the shift, and the content
     * is never moved down. Example: top bar bottom 200, content height 2000, sheet 600, navigation
     * bar 100 gives bottom anchor 1300, free space 1100 and target 750; an annotation at 1000
     * gives translationY −250.
     */
    fun recenterAnnotationOnBottomSheetHeightUpdated(
        bottomSheetHeight: Int,
        annotationEntity: AnnotationEntity
    ) {
        if (bottomSheetHeight <= 0) {
            contentLayout.translationY = 0F
            return
        }
        val annotationPos = annotationEntity.getAnnotationScreenPosition()
        if (annotationPos != null) {
            val annotationYPos = annotationPos.second
            val topAnchorHeight = Rect().also {
                topBarLayout.getGlobalVisibleRect(it)
            }.bottom
            val bottomSheetHeightWithNavBar = bottomSheetHeight + navigationBarHeight
            val bottomAnchorHeight = contentLayout.height - bottomSheetHeightWithNavBar
            val availableFreeSpace = bottomAnchorHeight - topAnchorHeight
            // Centre of the visible area between the top bar and the bottom sheet
            val expectedAnnotationYPos = topAnchorHeight + (availableFreeSpace / 2)
            if (expectedAnnotationYPos < annotationYPos) {
                val dx = expectedAnnotationYPos - annotationYPos
                contentLayout.translationY = dx
            }
        }
    }
    override fun onAnnotationClicked(
        annotationEntity: AnnotationEntity,
        motionEvent: MotionEvent
    ): Boolean {
        // Handles only ARModelAnnotation tags, and consumes the click for them. After the camera
        // focuses on the annotation, recenter is enabled. Editors get the actions menu; otherwise
        // a non-blank tag description shows as a popup in OBJECT mode or as the inline view in AR
        // mode.
        val annotation = annotationEntity.annotation
        if (annotation.getTag() is ARModelAnnotation) {
            val arModelAnnotation = annotation.getTag() as ARModelAnnotation
            annotationEntity.modelEntity.modelHelper.focusToAnnotation(
                annotationEntity,
                true
            ) {
                recenterIconView.isEnabled = true
                if (viewerConfig.isModelAnnotationAllowed) {
                    showAnnotationActionsMenu(annotationEntity, arModelAnnotation)
                } else if (arModelAnnotation.type == ARModelAnnotation.Type.TAG && !arModelAnnotation.description.trim().isBlank()) {
                    if (currentMode == ARViewerMode.OBJECT) {
                        showTagAnnotationDescriptionPopup(annotationEntity, arModelAnnotation)
                    } else if (currentMode == ARViewerMode.AR) {
                        showTagAnnotationDescriptionView(arModelAnnotation)
                    }
                }
            }
            return true
        }
        return false
    }

    private fun showAnnotationActionsMenu(
        annotationEntity: AnnotationEntity,
        arModelAnnotation: ARModelAnnotation
    ) {
        // Edit opens the input sheet with EditTagAnnotationCallback. Delete removes the annotation
        // through the model helper as client action type 1, which reaches onAnnotationDeleted.
        showAnnotationActionsMenu(
            arModelAnnotation,
            object : AnnotationActionSelectListener {
                override fun onAnnotationActionSelected(
                    annotation: ARModelAnnotation,
                    actionType: AnnotationActionType
                ) {
                    val clientData =
                        ModelClientActionData(true, 1)
                    if (actionType == AnnotationActionType.EDIT) {
                        getDataForTagAnnotation(
                            actionType,
                            annotation,
                            EditTagAnnotationCallback(annotationEntity, this@ARViewerFragment)
                        )
                    } else if (actionType == AnnotationActionType.DELETE) {
                        annotationEntity.modelEntity.modelHelper.deleteAnnotationFromModel(
                            annotationEntity,
                            clientData
                        )
                    }
                }
            }
        )
    }

    private fun showTagAnnotationDescriptionPopup(
        entity: AnnotationEntity,
        arModelAnnotation: ARModelAnnotation
    ) {
        // Places the popup centred above the annotation, with a 24 dp gap plus 16 dp padding, and
        // at least 6 dp from the left edge. If that leaves less than 16 dp at the top, the popup
        // goes 16 dp below the point instead. Example at density 2: point (50, 100) and popup
        // 200×100 give x = max(12, −50) = 12 and y = 52 − 100 − 32 = −80, so y becomes 132.
        // Nothing shows without a screen position.
        val pair = entity.getAnnotationScreenPosition() ?: return
        var x = pair.first
        val y = pair.second
        val topY = y - ZCBaseUtil.dp2px(24, mActivity)
        val bottomY = y + ZCBaseUtil.dp2px(0, mActivity)
        val inflater = LayoutInflater.from(mActivity)
        val popupView =
            inflater.inflate(R.layout.ar_viewer_tag_description_popup_layout, FrameLayout(mActivity), false)
        popupView.findViewById<TextView>(R.id.description_textview).setText(arModelAnnotation.description.trim())
        val popupVPad = ZCBaseUtil.dp2px(16, mActivity)
        val popupBlindZoneWidth = ZCBaseUtil.dp2px(6, mActivity)
        // measure(0, 0) passes UNSPECIFIED specs, which gives the popup's natural size before it
        // is shown.
        popupView.measure(0, 0)
        x -= popupView.measuredWidth / 2
        var popupY = topY - popupView.measuredHeight - popupVPad
        x = max(popupBlindZoneWidth.toFloat(), x)
        if (popupY < popupVPad) {
            popupY = bottomY + popupVPad
        }

        val popupWindow = PopupWindow(mActivity)
        popupWindow.width = LinearLayout.LayoutParams.WRAP_CONTENT
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Not focusable but outside-touchable with a background, so a tap elsewhere dismisses it
        // without taking focus.
        popupWindow.isFocusable = false
        popupWindow.isTouchModal = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(
            ContextCompat.getDrawable(mActivity, R.drawable.ar_viewer_tag_description_popup_bg)
        )
        popupWindow.contentView = popupView
        popupWindow.elevation = ZCBaseUtil.dp2px(2, mActivity).toFloat()
        popupWindow.showAtLocation(
            fragmentView,
            Gravity.NO_GRAVITY,
            x.toInt(),
            popupY.toInt()
        )
    }

    private fun showTagAnnotationDescriptionView(arModelAnnotation: ARModelAnnotation) {
        // The text is replaced even when the view is already visible; the fade-in runs only when
        // it is not visible.
        descriptionView.text = arModelAnnotation.description.trim()
        if (descriptionView.visibility != View.VISIBLE) {
            descriptionView.animate().scaleX(1f).alpha(1f).setInterpolator(DecelerateInterpolator(2f))
                .setDuration(200).withStartAction {
                    descriptionView.visibility = View.VISIBLE
                }.start()
        }
    }

    private fun dismissTagAnnotationDescriptionView() {
        // Fades to 0.2 and then hides, so the next show fades back up to full alpha.
        if (descriptionView.visibility != View.GONE) {
            descriptionView.animate().alpha(0.2f).setInterpolator(AccelerateInterpolator(0.5f))
                .setDuration(100).withEndAction {
                    descriptionView.visibility = View.GONE
                }.start()
        }
    }

    override fun onAnnotationMoveStarted(annotationEntity: AnnotationEntity) {
        // Haptic feedback marks the start and end of an annotation drag, on the inline scene view
        // when one exists.
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    override fun onAnnotationMoveEnded(annotationEntity: AnnotationEntity) {
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    override fun onARPlaneTap(anchor: Anchor, arSceneHelper: ARSceneHelper) {
        // Moves the loaded entity to the tapped plane anchor in the AR scene. Taps before a model
        // loads do nothing.
        modelEntity?.let {
            arSceneHelper.modelLoader.reAttachModelEntity(it, anchor)
        }
    }

    override fun onCameraBeingInteracted() {
        // Any camera movement makes recentring useful again, so the button is enabled.
        recenterIconView.isEnabled = true
    }

    private fun getAnnotationLabelSuggestion(): String {
        // Takes the value of the last numeric title in list order, adds one, and wraps when that
        // value is above 99. Titles "3", "7", "2" give "3"; a last numeric title of 150 gives "2";
        // no numeric titles give "1".
        var maxAnnotationNum = 0
        viewModel.currentModel?.annotations?.forEach {
            val labelText = it.title.trim()
            if (StringUtils.isNumeric(labelText)) {
                maxAnnotationNum = labelText.toInt()
            }
        }
        if (maxAnnotationNum > 99) {
            maxAnnotationNum = 1
        }
        return (maxAnnotationNum + 1).toString()
    }

    private fun checkCameraPermission(callback: AppPermissionRequestCallback): Boolean {
        // Returns true when camera permission is already held. The request message names the app.
        return AppPermissionsUtil.checkAppPermission(
            mActivity,
            this,
            106,
            211,
            true,
            false,
            mActivity.getString(
                R.string.ar_message_allowcamera,
                mActivity.getString(R.string.ui_label_appname)
            ),
            callback
        )
    }

    private fun updateTopBarMargin() {
        // Margins are read as start, top, end and bottom in dp, so each config array needs at
        // least four entries. embedState 0 uses the collapsed set.
        val margins =
            if (viewerConfig.embedState == 0) viewerConfig.collapsedStateTopBarMargins else viewerConfig.topBarMargins
        val layoutParams = topBarLayout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = ZCBaseUtil.dp2px(margins[0], mActivity)
        layoutParams.topMargin = ZCBaseUtil.dp2px(margins[1], mActivity)
        layoutParams.marginEnd = ZCBaseUtil.dp2px(margins[2], mActivity)
        layoutParams.bottomMargin = ZCBaseUtil.dp2px(margins[3], mActivity)
        topBarLayout.layoutParams = layoutParams
    }

    fun updateEmbedState(embedState: Int) {
        // An initial embedState of -1 fixes the layout and ignores updates. Otherwise a changed
        // state is stored in the config and the dependent UI is refreshed; an unchanged state does
        // nothing.
        if (viewerConfig.embedState == -1) {
            return
        }
        if (viewerConfig.embedState != embedState) {
            viewerConfig.embedState = embedState
            updateUIOnEmbedStateChanged()
        }
    }

    private fun updateUIOnEmbedStateChanged() {
        // Reapplies everything derived from embedState: margins, the action icon, the scan
        // buttons, touch interception and FOV on the inline scene, touch interception on an
        // attached ARSceneFragment, and tab visibility.
        updateTopBarMargin()
        updateActionIconUI()
        updateScanOptionVisibility()
        modelSceneView?.let {
            it.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
            it.setVerticalFov(cameraFov)
        }
        if (host != null) {
            val fragment: Fragment? = childFragmentManager.findFragmentById(arFragmentContainer.id)
            if (fragment is ARSceneFragment) {
                fragment.setInterceptTouchOnlyOnNodeTouched(!allowInterceptAllTouchEvents)
            }
        }
        if (isModelSwitchTabEnabled) {
            tabLayoutContainer.visibility = View.VISIBLE
        } else {
            tabLayoutContainer.visibility = View.GONE
        }
    }


    /**
     * True while the container holds the marker scan fragment. The fragment stays there after a
     * model is found, until the AR plane scene replaces it.
     */
    private fun isMarkerScanInProgress() =
        childFragmentManager.findFragmentById(arFragmentContainer.id) is ARMarkerScanFragment

    private fun isRescanEnabled(): Boolean {
        return viewerConfig.viewerType == ARViewerType.MARKER &&
                isMarkerScanInProgress() &&
                viewModel.currentModel != null
    }

    /**
     * In embedState 0 and 1, cancel and the primary action stay visible through loading and
     * scanning.
     */
    private val showActionIconAlways: Boolean
        get() = (when (viewerConfig.embedState) {
            0, 1 -> true
            else -> false
        })

    /**
     * The tabs need a loaded model and never show in embedState 0.
     */
    private val isModelSwitchTabEnabled: Boolean
        get() = (canShowModeSwitch && when (viewerConfig.embedState) {
            0 -> false
            else -> true
        })

    private val showCancelButton: Boolean
        get() = viewerConfig.isCancelActionEnabled

    /**
     * False only in embedState 0. Callers pass its negation to setInterceptTouchOnlyOnNodeTouched.
     */
    private val allowInterceptAllTouchEvents: Boolean
        get() = (when (viewerConfig.embedState) {
            0 -> false
            else -> true
        })

    /**
     * embedState 0 uses collapsedStateFov; any other state uses the regular fov.
     */
    private val cameraFov: Float
        get() = (when (viewerConfig.embedState) {
            0 -> viewerConfig.collapsedStateFov
            else -> viewerConfig.fov
        })

    private val isScanOptionEnabled: Boolean
        get() = (viewerConfig.viewerType == ARViewerType.MARKERLESS &&
                viewerConfig.isMarkerScanOptionEnabled)


    /**
     * In embedState 0 the scan option moves to the top bar.
     */
    private val showTopBarScanButton: Boolean
        get() = isScanOptionEnabled
                && when (viewerConfig.embedState) {
            0 -> true
            else -> false
        }

    override fun reloadComponent() {
    }


    // embedState 0 shows the expand icon, 1 the collapse icon, any other state the done icon
    private fun updateActionIconUI() {
        // Icon-font glyphs are 24sp in states 0 and 1 and 14sp for done, whose colour follows dark
        // mode.
        when (viewerConfig.embedState) {
            0 -> {
                actionButton.text = mActivity.getString(R.string.icon_expand)
                actionButton.setTextColor(ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_close_icon_color))
                actionButton.setTextSize(24F)
            }

            1 -> {
                actionButton.text = mActivity.getString(R.string.icon_collapse)
                actionButton.setTextColor(ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_close_icon_color))
                actionButton.setTextSize(24F)
            }

            else -> {
                actionButton.text = mActivity.getString(R.string.icon_done)
                actionButton.setTextColor(
                    if (ARUtil.isDarkModeApplied(mActivity)) {
                        ContextCompat.getColor(
                            mActivity, R.color.ar_viewer_topbar_close_icon_color
                        )
                    } else {
                        ZCBaseUtilKt.getThemeTextColor(mActivity)
                    }
                )
                actionButton.setTextSize(14F)

            }
        }
    }

    /**
     * Builds a custom text view for each existing tab with a two-state colour list. In dark mode
     * the selected colour and the indicator come from resources; otherwise both use the theme text
     * colour.
     */
    private fun updateTabLayoutUI() {

        val colors = if (ARUtil.isDarkModeApplied(mActivity)) {
            modeTabLayout.setSelectedTabIndicatorColor(
                ContextCompat.getColor(
                    mActivity, R.color.ar_viewer_topbar_selected_tabcolor
                )
            )
            intArrayOf(
                ContextCompat.getColor(
                    mActivity, R.color.ar_viewer_topbar_selected_tabcolor
                ),
                ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_tab_text_color)
            )
        } else {
            val themeTextColor = ZCBaseUtilKt.getThemeTextColor(mActivity)
            val tabColors = intArrayOf(
                themeTextColor, ContextCompat.getColor(
                    mActivity, R.color.ar_viewer_topbar_tab_text_color
                )
            )
            modeTabLayout.setSelectedTabIndicatorColor(
                themeTextColor
            )
            tabColors
        }

        // ColorStateList picks the first matching state set, so the empty catch-all set must come
        // after state_selected; it pairs with colors[1].
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),  // selected
            intArrayOf() // unselected
        )

        for (i in 0 until modeTabLayout.tabCount) {
            val tab = modeTabLayout.getTabAt(i)

            tab?.let {
                val customTab = ZCCustomTextView(mActivity, null).apply {
                    setTextSize(14f)
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, ZCBaseUtil.dp2px(1, mActivity))
                    typeface = TypefaceManager.getInstance().getTypeface(
                        mActivity, ZCCustomTextStyle.SEMI_BOLD
                    )
                    text = tab.text
                    setTextColor(ColorStateList(states, colors))

                }

                tab.customView = customTab
            }
        }


    }

    private fun updateSecondaryActionIconUI() {
        // The secondary action shows the card-scan glyph at 24sp.
        actionButton2.text = mActivity.getString(R.string.icon_card_scan)
        actionButton2.setTextColor(ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_close_icon_color))
        actionButton2.setTextSize(24F)
    }

    fun getCurrentMode(): ARViewerMode {
        return currentMode
    }

    fun getViewerType() = viewerConfig.viewerType


    fun setViewerMode(mode: ARViewerMode) {
        // Programmatic mode switch, for MARKERLESS viewers only; it is ignored when the viewer is
        // already in that mode.
        if (currentMode != mode && viewerConfig.viewerType == ARViewerType.MARKERLESS) {
            if (mode == ARViewerMode.OBJECT) {
                onObjectModeSelected()
            } else if(mode == ARViewerMode.AR){
                onARModeSelected()
            }
        }
    }

    override fun onModelClicked(modelEntity: ModelEntity, hitPosition: Point3) {

    }

    override fun onModelEntityLoadFailed() {

    }

    override fun onAnnotationLongPressed(annotationEntity: AnnotationEntity, motionEvent: MotionEvent) {

    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}

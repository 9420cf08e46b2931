package com.zoho.creator.ui.base.ar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ar.util.SceneActionsDefaultTracker
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.ARMarkerScanHandler
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.interfaces.ARViewerModeSwitchListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType

class ARViewerFragment : ZCFragment(),
    ModelEntityLoadListener, ModelActionsListener, ModelGestureListener,
    AnnotationGestureListener, MarkerARSceneController,
    OnARPlaneTapListener, ModelTranformationListener, CameraObserver {

    lateinit var dataProvider: ARViewerDataProvider
    private lateinit var viewerConfig: ARViewerConfig
    internal lateinit var viewModel: ARViewModel
    internal lateinit var mActivity: ZCBaseActivity
    var modeSwitchListener: ARViewerModeSwitchListener? = null
    internal var contentLoaderHelper: ContentLoaderUIHelper? = null
    private var containerHelper: ARViewerFragmentContainerHelper? = null
    private lateinit var modelNameView: TextView

    private var arMarkerScanHandler: ARMarkerScanHandler? = null

    // ==================== Mode State ====================

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT
    private var canShowModeSwitch = false

    // ==================== Model Features ====================
    private var modelEntity: ModelEntity? = null

    // ==================== Model Actions Tracker ====================
    private val modelActionsTracker by lazy { SceneActionsDefaultTracker() }

    /**
     * Computed on first use, after onCreate has set mActivity; reading it earlier throws.
     */
    private val navigationBarHeight by lazy {
        ZCBaseUtilKt.getNavigationBarHeight2(mActivity)
    }

    // ==================== Views ====================
    private var fragmentView: CustomCoordinatorLayout? = null
    private var contentLayout: FrameLayout? = null
    private var topBarLayout: View? = null
    private var bottombarIconSeperator: View? = null
    private var modeTabLayout: TabLayout? = null
    private var tabLayoutContainer: View? = null
    private var contentOverlayLayout: View? = null
    private var bottomBarLayout: View? = null
    private var helpTipsLayout: RecyclerView? = null
    private var undoIconView: View? = null
    private var redoIconView: View? = null
    private var recenterIconView: View? = null
    private var helpTipIconView: View? = null
    private var modelSceneView: ModelSceneView? = null
    private var arFragmentContainer: FrameLayout? = null
    private var arInstallStatusLayout: View? = null
    private var reScanButton: View? = null
    private var cancelButton: View? = null
    private var actionButton: TextView? = null
    private var actionButton2: TextView? = null
    private var descriptionView: TextView? = null
    private var annotationActionsMenuLayout: View? = null


    companion object {
        @JvmStatic
        fun getInstance(dataProvider: ARViewerDataProvider): ARViewerFragment {
            val fragment = ARViewerFragment()
            fragment.dataProvider = dataProvider
            return fragment
        }
    }

    fun setContainerHelper(containerHelper: ARViewerFragmentContainerHelper?) {
        this.containerHelper = containerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the hosting activity is not a ZCBaseActivity; mActivity is needed later for
        // the navigation bar height and the lifecycle observer.
        mActivity = activity as ZCBaseActivity
        viewModel = ViewModelProvider(this).get(ARViewModel::class.java)
        // The view model outlives configuration changes, so input data and helper are pushed into
        // it only on first creation; after recreation the stored data is kept and only the config
        // is read again.
        viewerConfig = if (!viewModel.isDataAvailable()) {
            viewModel.setData(dataProvider.getViewerInputData())
            viewModel.setViewModelHelper(dataProvider.getHelperClass())
            dataProvider.getViewerConfig()
        } else {
            dataProvider.getViewerConfig()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(mActivity).inflate(R.layout.ar_viewer_content_layout, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The inflated root of ar_viewer_content_layout must be a CustomCoordinatorLayout,
        // otherwise this cast throws.
        fragmentView = view as CustomCoordinatorLayout
        // A current model set earlier survives view recreation; only when none exists is a clone
        // of the input model used, so edits never touch the input model itself.
        if (viewModel.getCurrentModel() == null) {
            viewModel.inputData.inputARModel?.let {
                viewModel.setCurrentModel(it.clone())
            }
        }
        // Views must be bound before observers run, since observers and the mode branch below
        // write into modelNameView and other views.
        prepareViews(view)
        registerObservers()
        ARAssetManager.lifecycleObserverForAssetClean
        // Removing before adding keeps ARAssetManager registered once, even when the view is
        // created again on the same activity.
        mActivity.lifecycle.removeObserver(ARAssetManager)
        mActivity.lifecycle.addObserver(ARAssetManager)
        // The viewer type fixes the starting mode: markerless opens in OBJECT mode with the input
        // model loaded at once, marker opens in AR mode and waits for a scan.
        when (viewerConfig.viewerType) {
            ARViewerType.MARKERLESS -> {
                currentMode = ARViewerMode.OBJECT
                // Markerless viewing requires an input model; requireInputARModel is used instead
                // of the nullable inputARModel.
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

}

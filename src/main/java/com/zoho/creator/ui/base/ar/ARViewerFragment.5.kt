package com.zoho.creator.ui.base.ar

import android.graphics.PixelFormat
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.FileDownloader
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.ARAssetLoadListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.common.Resource

import java.io.File

class ARViewerFragment : ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener, ModelTranformationListener, CameraObserver {

    companion object {
        fun getInstance(dataProvider: ARViewerDataProvider): ARViewerFragment {
            val arViewerFragment = ARViewerFragment()
            arViewerFragment.dataProvider = dataProvider
            return arViewerFragment
        }
    }

//    Data fields
    internal lateinit var viewModel: ARViewModel
    private lateinit var viewerConfig: ARViewerConfig
    private var canShowModeSwitch = false

//    Internal fields

    internal lateinit var contentLoaderHelper: ContentLoaderUIHelper
    private var currentMode = ARViewerMode.OBJECT

//    UI fields

    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var topBarLayout: View
    private lateinit var arFragmentContainer: FrameLayout
    internal lateinit var mActivity: ZCBaseActivity
    private lateinit var actionButton: TextView
    private lateinit var cancelButton: View
    private lateinit var reScanButton: View
    private lateinit var undoIconView: View
    private lateinit var redoIconView: View
    private lateinit var helpTipIconView: View
    private lateinit var bottomBarLayout: View
    private lateinit var actionButton2: TextView
    private lateinit var recenterIconView: View
    private lateinit var bottombarIconSeperator: View
    private lateinit var tabLayoutContainer: View
    private lateinit var contentLayout: FrameLayout
    private lateinit var modeTabLayout: TabLayout
    private var arInstallStatusLayout: View? = null



//    Model scene view
    private var modelSceneView: ModelSceneView? = null





    private fun showLoaderForMarkerDetailsFetch(asyncProperties: AsyncProperties) {
        // While marker details load, only the loader and, if always shown, the action button stay
        // visible; tabs, bottom bar and content are hidden.
        tabLayoutContainer.visibility = View.GONE
        arInstallStatusLayout?.visibility = View.GONE
        if (getShowActionIconAlways()) {
            actionButton.visibility = View.VISIBLE
        } else {
            actionButton.visibility = View.GONE
        }
        bottomBarLayout.visibility = View.GONE
        contentLayout.visibility = View.GONE
        contentLoaderHelper.showLoader(asyncProperties.loaderText)
    }

    private fun onMarkerlessModelFileAvailable(model: ARModel, absolutePath: String?) {
        // Bars and tabs are updated before the scene view is created, so the mode tab and
        // container visibility already match currentMode when loading starts.
        updateViewOnModelLoadedInScene()
        createModelSceneView()
        modelSceneView?.let { modelSceneView ->
            modelSceneView.resume()
            modelSceneView.modelLoader.loadModel(
                ARUtil.getModelData(model, absolutePath), this
            )
        }
    }

    private fun updateViewOnModelLoadedInScene() {
        // Set once any model is placed in the scene, allowing the mode switch from then on.
        canShowModeSwitch = true
        // Tab 1 is the AR mode and tab 0 the object mode; recenter is shown only in object mode,
        // and the AR container only in AR mode.
        if (currentMode == ARViewerMode.AR) {
            modeTabLayout.selectTab(modeTabLayout.getTabAt(1))
            recenterIconView.visibility = View.GONE
            arFragmentContainer.visibility = View.VISIBLE
        } else {
            modeTabLayout.selectTab(modeTabLayout.getTabAt(0))
            recenterIconView.visibility = View.VISIBLE
            arFragmentContainer.visibility = View.GONE
        }

        if (getShowCancelButton()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }

        if (isModelSwitchTabEnabled()) {
            tabLayoutContainer.visibility = View.VISIBLE
        } else {
            tabLayoutContainer.visibility = View.GONE
        }

        helpTipIconView.visibility = View.VISIBLE

        // When annotation is allowed, the action button is always shown together with undo/redo
        // and their separator; otherwise it depends on the done action or the always-show setting.
        if (viewerConfig.isModelAnnotationAllowed) {
            actionButton.visibility = View.VISIBLE
            updateUndoRedoEnableState()
            updateUndoRedoIconVisibility(View.VISIBLE)
        } else {
            if (viewerConfig.isDoneActionEnabled || getShowActionIconAlways()) {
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

    private fun updateScanOptionVisibility() {
        // With the scan option on, exactly one of the top bar scan button and the rescan button is
        // visible; with it off, actionButton2 is always hidden and rescan depends on
        // isRescanEnabled.
        if (isScanOptionEnabled()) {
            if (getShowTopBarScanButton()) {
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

    private fun createModelSceneView() {
        // The scene view comes from a ViewStub, which can be inflated only once; later calls reuse
        // the stored view instead of inflating again.
        if (modelSceneView != null) {
            return
        }
        val viewStub =
            fragmentView.findViewById<ViewStub>(R.id.model_scene_viewstub)
        val modelSceneView = viewStub.inflate() as ModelSceneView
        // A transparent surface format lets views behind the scene view, such as the AR fragment
        // container, show through wherever no model is drawn.
        modelSceneView.holder.setFormat(PixelFormat.TRANSPARENT)
        // Touches are intercepted only when a model node is hit unless all touch events are
        // allowed, so other gestures still reach the views underneath.
        modelSceneView.setInterceptTouchOnlyOnNodeTouched(!getAllowInterceptAllTouchEvents())
        modelSceneView.setVerticalFov(getCameraFov())

        this.modelSceneView = modelSceneView
    }

    /**
     * Undo, redo and the separator between them always share one visibility.
     */
    private fun updateUndoRedoIconVisibility(visibility: Int) {
        undoIconView.visibility = visibility
        redoIconView.visibility = visibility
        bottombarIconSeperator.visibility = visibility
    }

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
        // A cached file is posted as success right away with the same asyncProperties as a
        // download, so both paths reach the observer through one success case.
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
                    // postValue is used because download callbacks may run off the main thread;
                    // the observer receives these events on the main thread.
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

                // The raw error code and message are turned into a ZCException before posting, so
                // the observer handles a failure like any other Resource failure.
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

}

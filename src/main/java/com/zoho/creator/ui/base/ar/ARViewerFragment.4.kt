package com.zoho.creator.ui.base.ar

import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.ar.core.ArCoreApk
import com.zoho.creator.ar.ARSceneFragment
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.ARViewerModeSwitchListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback

class ARViewerFragment() : ZCFragment(), ModelEntityLoadListener, ModelActionsListener, ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener, ModelTranformationListener, CameraObserver {

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT
    lateinit var mActivity : ZCBaseActivity
    private lateinit var modeTabLayout: TabLayout
    private lateinit var arFragmentContainer: FrameLayout
    private lateinit var contentLayout: FrameLayout
    private lateinit var contentOverlayLayout: View
    lateinit var contentLoaderHelper : ContentLoaderUIHelper
    private lateinit var tabLayoutContainer: View
    private lateinit var actionButton: TextView
    private lateinit var cancelButton: View
    private lateinit var helpTipIconView: View
    private lateinit var fragmentView : CustomCoordinatorLayout
    private var arInstallStatusLayout: View? = null
    private var modelEntity : ModelEntity? = null
    private var modelSceneView: ModelSceneView? = null
    private var modeSwitchListener : ARViewerModeSwitchListener? = null

    private lateinit var undoIconView: View
    private lateinit var redoIconView: View
    private lateinit var recenterIconView: View
    private lateinit var reScanButton: View

    private fun onObjectModeSelected() {
        // The pre-select and selected callbacks bracket the whole switch, so listeners see the
        // state both before and after views change.
        modeSwitchListener?.onPreARViewerModeSelect(ARViewerMode.OBJECT)
        currentMode = ARViewerMode.OBJECT

        // The object scene view is created lazily on the first switch to object mode and kept
        // afterwards.
        if(modelSceneView == null) {
            createModelSceneView()
        }

        updateARSceneFragmentContainerVisibility(false)

        updateActionContentViewStateAfterArCheck()
        recenterIconView.visibility = View.VISIBLE
        reScanButton.visibility = View.GONE

        modelSceneView?.apply {
            // The scene is resumed only while this fragment is resumed, so selecting the tab in
            // the background does not start rendering.
            if (isResumed) {
                resume()
            }
            visibility = View.VISIBLE
            // The loaded model is reattached because it may have been used by the AR scene while
            // this view was paused.
            modelEntity?.let {
                modelLoader.reAttachModelEntity(it)
            }
        }

        modeSwitchListener?.onARViewerModeSelected(ARViewerMode.OBJECT)
    }

    private fun updateActionContentViewStateAfterArCheck() {
        contentLayout.visibility = View.VISIBLE
        contentOverlayLayout.visibility = View.VISIBLE
        updateUndoRedoEnableState()
        helpTipIconView.isEnabled = true
    }

    private fun updateARSceneFragmentContainerVisibility(visible: Boolean) {
        val fragmentManager = childFragmentManager
        val fragment = fragmentManager.findFragmentById(arFragmentContainer.id)

        if (fragment is ARSceneFragment) {
            if (visible) {
                // Fragment transactions need the fragment to be attached; without a host only the
                // container visibility changes.
                if (host != null) {
                    childFragmentManager.beginTransaction()
                        .show(fragment)
                        .commitNowAllowingStateLoss()
                }
                arFragmentContainer.visibility = View.VISIBLE
            } else {
                // The container is hidden before the fragment, the reverse of the show path, so
                // the AR surface is never visible while its fragment is hidden.
                arFragmentContainer.visibility = View.GONE
                if (host != null) {
                    childFragmentManager.beginTransaction()
                        .hide(fragment)
                        .commitNowAllowingStateLoss()
                }
            }
        }
    }

    private fun onARModeSelected() {
        // Availability is read before currentMode changes, but currentMode is set to AR even when
        // ARCore is missing, so later logic sees AR mode with the status layout showing.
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

            // The 3D scene is paused behind the install/unsupported message so it does not keep
            // rendering while hidden.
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

    private fun configureArCoreStatusLayout(availability: ArCoreApk.Availability, listener: ARCoreInstallHelper.ARCoreInstallListener) {
        // The ViewStub can only be inflated once; the inflated view is cached so later calls reuse
        // it instead of looking up the stub again.
        val layout = arInstallStatusLayout
            ?: fragmentView.findViewById<ViewStub>(R.id.arcore_status_viewstub).inflate()
                .also { arInstallStatusLayout = it }

        layout.visibility = View.VISIBLE
        val statusTextView = layout.findViewById<TextView>(R.id.status_textview)
        val actionButton = layout.findViewById<TextView>(R.id.action_button)

        // Only these two states offer an action button; every other non-installed state, including
        // unknown or checking states, shows the unsupported-device message.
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
                // A new install helper is created on each tap and tied to the view lifecycle, so a
                // pending install request ends with the view.
                ARCoreInstallHelper(mActivity, viewLifecycleOwner, listener).startARCoreInstallRequest()
            }
        } else {
            statusTextView.text = mActivity.getString(R.string.ar_unsupported_device_msg)
            actionButton.visibility = View.GONE
        }
    }

    private fun checkCameraPermissionAndStartARSession() {
        // Hidden here in case this runs right after an install from the status layout.
        arInstallStatusLayout?.visibility = View.GONE

        val resultCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                // The pre-select callback fires only once permission is granted, so a denied
                // request never notifies listeners of a switch to AR.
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

                // An existing marker-scan fragment is replaced by a fresh markerless scene; an
                // existing ARSceneFragment is reused and only shown again, keeping its session.
                if (existingFragment == null || existingFragment is ARMarkerScanFragment) {
                    // The AR scene fragment is added after a short delay
                    arFragmentContainer.visibility = View.VISIBLE
                    // The scene fragment is created 250 ms later rather than immediately; a mode
                    // switch inside that window still runs this block, so nothing here cancels the
                    // pending replace.
                    modeTabLayout.postDelayed({
                        val fragment = ARSceneFragment()
                        fragment.setARPlaneTapListener(this@ARViewerFragment)
                        fragment.setInterceptTouchOnlyOnNodeTouched(!getAllowInterceptAllTouchEvents())
                        childFragmentManager.beginTransaction()
                            .replace(arFragmentContainer.id, fragment, "MarkerlessARSceneFragment")
                            .commitAllowingStateLoss()
                    }, 250)

                } else if (existingFragment is ARSceneFragment) {
                    updateARSceneFragmentContainerVisibility(true)
                    existingFragment.setARPlaneTapListener(this@ARViewerFragment)
                    existingFragment.setInterceptTouchOnlyOnNodeTouched(!getAllowInterceptAllTouchEvents())
                }

                modeSwitchListener?.onARViewerModeSelected(ARViewerMode.AR)
            }

            override fun onPermissionRequestDenied() {
                currentMode = ARViewerMode.OBJECT
                // Selecting the first tab is assumed to route back to object mode, so a denied
                // camera permission leaves the viewer in the 3D preview.
                modeTabLayout.getTabAt(0)?.select()
            }
        }

        // A true result means the permission is already held and the callback is run directly;
        // otherwise the callback is expected to be invoked once the request completes.
        if (checkCameraPermission(resultCallback)) {
            resultCallback.onPermissionGranted()
        }
    }

    /**
     * While a model is fetched, mode tabs, help, recenter and undo/redo are hidden; cancel and
     * action buttons follow their configured flags.
     */
    private fun showLoaderForMarkerlessModelFetch(properties: AsyncProperties) {
        tabLayoutContainer.visibility = View.GONE

        if (getShowCancelButton()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }

        if (getShowActionIconAlways()) {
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

}

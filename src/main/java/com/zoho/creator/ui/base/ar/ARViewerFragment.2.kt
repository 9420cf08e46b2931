package com.zoho.creator.ui.base.ar

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ui.base.OutsideTouchTarget
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerType

class ARViewerFragment : ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener,
    ModelTranformationListener, CameraObserver {

    override lateinit var mActivity: ZCBaseActivity

    private lateinit var viewerConfig: ARViewerConfig
    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var cancelButton: View
    private lateinit var actionButton: TextView
    private lateinit var actionButton2: TextView
    private lateinit var reScanButton: View
    private lateinit var modeTabLayout: TabLayout
    private lateinit var tabLayoutContainer: View
    private lateinit var contentLayout: FrameLayout
    private lateinit var contentOverlayLayout: View
    private lateinit var arFragmentContainer: FrameLayout
    private lateinit var descriptionView: TextView

    private lateinit var modelNameView: TextView
    private lateinit var helpTipIconView: View
    private lateinit var recenterIconView: View
    private lateinit var bottombarIconSeperator: View
    private lateinit var redoIconView: View
    private lateinit var undoIconView: View

    private lateinit var bottomBarLayout: View
    private lateinit var topBarLayout: View

    lateinit var contentLoaderHelper: ContentLoaderUIHelper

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
        // Reads the top bar resolved just above, so this call must stay after that lookup.
        updateTopBarMargin()
        cancelButton.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_topbar_bg_radius).toInt(),
            cancelButton.background
        )
        // Each button's content is updated before its background is wrapped, and the wrapper takes
        // the current background as its base, so the original drawable stays underneath the
        // ripple.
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
        // Recenter starts disabled and is enabled later by other code; leaving it enabled here
        // would allow a tap before there is anything to recenter.
        recenterIconView.isEnabled = false
        // The separator, undo and redo are shown or hidden together so the separator never appears
        // without the icons beside it.
        if (viewerConfig.isModelAnnotationAllowed()) {
            bottombarIconSeperator.visibility = View.VISIBLE
            redoIconView.visibility = View.VISIBLE
            undoIconView.visibility = View.VISIBLE
            redoIconView.background = rippleBgForBottomBarIcons(redoIconView)
            undoIconView.background = rippleBgForBottomBarIcons(undoIconView)
            // Undo and redo start disabled because there is no annotation history yet when the
            // view is first built.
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
        // Only the markerless viewer relabels the rescan button; other viewer types keep the label
        // from the layout.
        if (viewerConfig.viewerType == ARViewerType.MARKERLESS) {
            labelScan.setText(mActivity.getString(R.string.ar_label_scan))
        }
        // The rescan button is hidden at first and its background is still set now, so it is ready
        // whenever it is shown.
        reScanButton.visibility = View.GONE
        // Rescan uses the default radius, unlike the top-bar buttons, which use the top-bar
        // radius.
        reScanButton.background = ZCBaseUtilKt.getRoundedSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_topbar_icon_ripple_color
            ),
            mActivity.resources.getDimension(R.dimen.ar_viewer_default_bg_radius).toInt(),
            reScanButton.background
        )
        // The loading layout is looked up on fragmentView rather than the passed view, so
        // fragmentView must already be assigned before this method runs.
        val contentLoadingLayout = fragmentView.findViewById<View>(R.id.content_loading_layout)
        contentLoaderHelper = ContentLoaderUIHelper(mActivity, contentLoadingLayout)

        // Following code is to dismiss description-view onclicking outside of itself.
        val targetWrapper: OutsideTouchTarget = object : OutsideTouchTarget {
            override val targetView: View
                get() {
                    return descriptionView
                }

            override fun interceptTouchEvent(event: MotionEvent): Boolean {
                // Outside touches are intercepted only while the description is showing; otherwise
                // they pass through untouched.
                return descriptionView.visibility == View.VISIBLE
            }

            override fun onOutsideTouchDetected(): Boolean {
                dismissTagAnnotationDescriptionView()
                // Returning false lets the touch continue to its normal target after the
                // description is dismissed, so one tap both closes it and acts on what was tapped.
                return false
            }
        }
        mActivity.addOutsideTouchTarget(targetWrapper)
        // The same target is registered with both the activity and the root layout, so an outside
        // touch is caught whichever of them receives it first.
        fragmentView.addOutsideTouchTarget(targetWrapper)

        // Listeners are attached last, after every view field is assigned, so no callback can
        // reach an uninitialized lateinit view.
        registerListeners(view)
    }

}

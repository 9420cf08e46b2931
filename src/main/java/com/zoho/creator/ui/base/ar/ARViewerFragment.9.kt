package com.zoho.creator.ui.base.ar

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.CameraObserver
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.interfaces.OnARPlaneTapListener
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.ARViewerType

class ARViewerFragment() : ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController,
    OnARPlaneTapListener, ModelTranformationListener, CameraObserver {

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT
    private lateinit var modeTabLayout: TabLayout
    private lateinit var arFragmentContainer: FrameLayout
    private lateinit var actionButton: TextView
    private lateinit var actionButton2: TextView
    private lateinit var mActivity: ZCBaseActivity
    lateinit var dataProvider: ARViewerDataProvider
    private lateinit var viewModel: ARViewModel
    private lateinit var viewerConfig: ARViewerConfig
    private var canShowModeSwitch: Boolean = false

    companion object {
        /**
         * dataProvider is lateinit and set only here. A fragment built with the bare constructor
         * throws when it is read.
         */
        fun getInstance(dataProvider: ARViewerDataProvider): ARViewerFragment {
            return ARViewerFragment().apply {
                this.dataProvider = dataProvider
            }
        }
    }

    /**
     * The scan is treated as in progress only while an ARMarkerScanFragment is the child fragment
     * in arFragmentContainer, so the container must be laid out before this is called.
     */
    private fun isMarkerScanInProgress() =
        childFragmentManager.findFragmentById(arFragmentContainer.id) is ARMarkerScanFragment

    /**
     * Rescan is offered only in a MARKER viewer, while the scan fragment fills the container and a
     * model has already been set on the view model.
     */
    private fun isRescanEnabled(): Boolean {
        return viewerConfig.viewerType == ARViewerType.MARKER &&
                isMarkerScanInProgress() &&
                viewModel.currentModel != null
    }

    /**
     * The action icon is always shown in embedState 0 and 1. Other states leave the choice to the
     * caller.
     */
    private val showActionIconAlways: Boolean
        get() = (when (viewerConfig.embedState) {
            0, 1 -> true
            else -> false
        })

    /**
     * Even when canShowModeSwitch is true, the mode tabs stay hidden in embedState 0.
     */
    private val isModelSwitchTabEnabled: Boolean
        get() = (canShowModeSwitch && when (viewerConfig.embedState) {
            0 -> false
            else -> true
        })

    private val showCancelButton: Boolean
        get() = viewerConfig.isCancelActionEnabled

    /**
     * All touch events may be intercepted in every embedState except 0.
     */
    private val allowInterceptAllTouchEvents: Boolean
        get() = (when (viewerConfig.embedState) {
            0 -> false
            else -> true
        })

    /**
     * embedState 0 uses collapsedStateFov. Every other state uses the full fov.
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
     * The top-bar scan button needs the markerless scan option and appears only in embedState 0.
     * In every other state the secondary action shows instead.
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
        when (viewerConfig.embedState) {
            0 -> {
                actionButton.text = mActivity.getString(R.string.icon_expand)
                actionButton.setTextColor(ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_close_icon_color))
                // The icon glyph is drawn at 24 in the expand and collapse states. The done icon
                // uses 14.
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

    private fun updateTabLayoutUI() {

        // In dark mode the selected tab and its indicator use a fixed color. Otherwise they follow
        // the theme text color, and unselected tabs always use the shared tab text color.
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

        // The empty state set must stay last, because ColorStateList takes the first matching
        // entry and an empty set matches every state. Selected tabs get colors[0] and all others
        // colors[1].
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),  // selected
            intArrayOf() // unselected
        )

        // Each tab's text is copied into a new custom view, so tabs must already hold their text
        // before this runs. Null tabs are skipped.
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
        actionButton2.text = mActivity.getString(R.string.icon_card_scan)
        actionButton2.setTextColor(ContextCompat.getColor(mActivity, R.color.ar_viewer_topbar_close_icon_color))
        actionButton2.setTextSize(24F)
    }

    fun getCurrentMode(): ARViewerMode {
        return currentMode
    }

    /**
     * This reads the lateinit viewerConfig, so it must not be called before the config is set.
     */
    fun getViewerType() = viewerConfig.viewerType


    fun setViewerMode(mode: ARViewerMode) {
        // Mode changes apply only to the MARKERLESS viewer type and only when the mode really
        // differs, so a MARKER viewer or a repeated request does nothing.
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

package com.zoho.creator.ui.base.ar

import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.ar.core.Anchor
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
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.AnnotationActionSelectListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.base.ar.model.AnnotationActionType
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.util.StringUtils
import kotlin.math.max

class ARViewerFragment : ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener,
    ModelTranformationListener, CameraObserver {
    lateinit var viewModel: ARViewModel
    lateinit var mActivity: ZCBaseActivity

    private lateinit var viewerConfig: ARViewerConfig
    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var descriptionView: TextView
    private lateinit var topBarLayout: View
    private lateinit var recenterIconView: View

    private lateinit var tabLayoutContainer: View

    private lateinit var arFragmentContainer: FrameLayout
    private var modelSceneView: ModelSceneView? = null

    private var modelEntity: ModelEntity? = null

    /**
     * Uses the platform dimension when present; on devices that do not define it the height is 0.
     */
    private val navigationBarHeight: Int by lazy {
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private var currentMode: ARViewerMode = ARViewerMode.OBJECT

    override fun onAnnotationClicked(
        annotationEntity: AnnotationEntity,
        motionEvent: MotionEvent
    ): Boolean {
        val annotation = annotationEntity.annotation
        // Only annotations tagged with ARModelAnnotation are consumed; returning false lets other
        // handlers take the touch.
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
        showAnnotationActionsMenu(
            arModelAnnotation,
            object : AnnotationActionSelectListener {
                override fun onAnnotationActionSelected(
                    annotation: ARModelAnnotation,
                    actionType: AnnotationActionType
                ) {
                    // The same client data is built for every action but is used only by delete.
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
        // No popup is shown when the annotation has no screen position, for example when it is not
        // projected.
        val pair = entity.annotationScreenPosition ?: return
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
        // Measuring with unspecified specs gives the popup's natural size, which is needed to
        // center it horizontally and place it above the tag before it is shown.
        popupView.measure(0, 0)
        x -= popupView.measuredWidth / 2
        // Places the popup above the tag with a vertical gap; if that would be within the top gap
        // of the screen it flips below the tag instead.
        var popupY = topY - popupView.measuredHeight - popupVPad
        // Clamps only the left edge so a tag near the left border still leaves a small margin; the
        // right edge is not clamped.
        x = max(popupBlindZoneWidth.toFloat(), x)
        if (popupY < popupVPad) {
            popupY = bottomY + popupVPad
        }

        val popupWindow = PopupWindow(mActivity)
        popupWindow.width = LinearLayout.LayoutParams.WRAP_CONTENT
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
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
        descriptionView.text = arModelAnnotation.description.trim()
        // Skips the animation when already visible so repeated taps only swap the text. The
        // visibility is set in the start action so the view is shown before it fades in.
        if (descriptionView.visibility != View.VISIBLE) {
            descriptionView.animate().scaleX(1f).alpha(1f).setInterpolator(DecelerateInterpolator(2f))
                .setDuration(200).withStartAction {
                    descriptionView.visibility = View.VISIBLE
                }.start()
        }
    }

    private fun dismissTagAnnotationDescriptionView() {
        // Visibility becomes GONE only when the fade ends, so a second call made during the fade
        // starts the animation again.
        if (descriptionView.visibility != View.GONE) {
            descriptionView.animate().alpha(0.2f).setInterpolator(AccelerateInterpolator(0.5f))
                .setDuration(100).withEndAction {
                    descriptionView.visibility = View.GONE
                }.start()
        }
    }

    override fun onAnnotationMoveStarted(annotationEntity: AnnotationEntity) {
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    override fun onAnnotationMoveEnded(annotationEntity: AnnotationEntity) {
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /**
     * Tapping a plane moves the already loaded model to the new anchor; taps before a model exists
     * are ignored.
     */
    override fun onARPlaneTap(anchor: Anchor, arSceneHelper: ARSceneHelper) {
        modelEntity?.let {
            arSceneHelper.modelLoader.reAttachModelEntity(it, anchor)
        }
    }

    override fun onCameraBeingInteracted() {
        recenterIconView.isEnabled = true
    }

    /**
     * Suggests the next numeric tag label from the last annotation whose trimmed title is numeric,
     * in list order, not the largest one. Non-numeric titles are skipped, and with no annotations
     * or no numeric title the result is "1". Example: titles "3", "A", "7" give "8"; "100" wraps
     * to 1 and gives "2".
     */
    private fun getAnnotationLabelSuggestion(): String {
        var maxAnnotationNum = 0
        viewModel.currentModel?.annotations?.forEach {
            val labelText = it.title.trim()
            if (StringUtils.isNumeric(labelText)) {
                maxAnnotationNum = labelText.toInt()
            }
        }
        // Keeps suggestions within two digits; any value over 99 restarts the count, so the next
        // label is "2".
        if (maxAnnotationNum > 99) {
            maxAnnotationNum = 1
        }
        return (maxAnnotationNum + 1).toString()
    }

    private fun checkCameraPermission(callback: AppPermissionRequestCallback): Boolean {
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
        // Embed state 0 uses the collapsed margins. The margin array is read as start, top, end,
        // bottom in dp.
        val margins =
            if (viewerConfig.embedState == 0) viewerConfig.collapsedStateTopBarMargins else viewerConfig.topBarMargins
        val layoutParams = topBarLayout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginStart = ZCBaseUtil.dp2px(margins[0], mActivity)
        layoutParams.topMargin = ZCBaseUtil.dp2px(margins[1], mActivity)
        layoutParams.marginEnd = ZCBaseUtil.dp2px(margins[2], mActivity)
        layoutParams.bottomMargin = ZCBaseUtil.dp2px(margins[3], mActivity)
        topBarLayout.layoutParams = layoutParams
    }

    /**
     * An embed state of -1 in the config disables embed-state updates entirely. Other values
     * refresh the UI only when they change.
     */
    fun updateEmbedState(embedState: Int) {
        if (viewerConfig.embedState == -1) {
            return
        }
        if (viewerConfig.embedState != embedState) {
            viewerConfig.embedState = embedState
            updateUIOnEmbedStateChanged()
        }
    }

    private fun updateUIOnEmbedStateChanged() {
        updateTopBarMargin()
        updateActionIconUI()
        updateScanOptionVisibility()
        modelSceneView?.let {
            // The scene view and the AR scene fragment both get the same touch interception
            // setting, so touches pass to the parent unless all touches may be intercepted in the
            // current embed state.
            it.setInterceptTouchOnlyOnNodeTouched(!getAllowInterceptAllTouchEvents())
            it.setVerticalFov(getCameraFov())
        }
        // The child fragment manager is used only while attached to a host, because it is not
        // reachable once detached.
        if (host != null) {
            val fragment: Fragment? = childFragmentManager.findFragmentById(arFragmentContainer.id)
            if (fragment is ARSceneFragment) {
                fragment.setInterceptTouchOnlyOnNodeTouched(!getAllowInterceptAllTouchEvents())
            }
        }
        if (isModelSwitchTabEnabled()) {
            tabLayoutContainer.visibility = View.VISIBLE
        } else {
            tabLayoutContainer.visibility = View.GONE
        }
    }

}

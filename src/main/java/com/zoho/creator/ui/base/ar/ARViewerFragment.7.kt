package com.zoho.creator.ui.base.ar

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.creator.ar.ModelSceneView
import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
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
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.framework.model.ar.Vector3D
import com.zoho.creator.ui.base.CustomBottomSheetBehavior
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.interfaces.ARMarkerScanHandler
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.interfaces.AnnotationActionSelectListener
import com.zoho.creator.ui.base.ar.interfaces.MarkerARSceneController
import com.zoho.creator.ui.base.ar.interfaces.TagAnnotationInputFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.ARHelpTip
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

class ARViewerFragment: ZCFragment(), ModelEntityLoadListener, ModelActionsListener,
    ModelGestureListener, AnnotationGestureListener, MarkerARSceneController, OnARPlaneTapListener,
    ModelTranformationListener, CameraObserver {

    lateinit var mActivity: ZCBaseActivity
    lateinit var viewModel: ARViewModel
    private lateinit var fragmentView: CustomCoordinatorLayout
    private lateinit var viewerConfig: ARViewerConfig
    private var containerHelper: ARViewerFragmentContainerHelper? = null
    private var arMarkerScanHandler: ARMarkerScanHandler? = null
    private var annotationActionsMenuLayout: View? = null
    private var modelSceneView: ModelSceneView? = null
    private var modelEntity: ModelEntity? = null
    private lateinit var topBarLayout: View
    private lateinit var contentLayout: FrameLayout
    private lateinit var modelNameView: TextView

    private fun setHelpTipsVisibilityWithAnimation(helpTipsRecyclerview: RecyclerView, showTip: Boolean) {
        if (showTip) {
            // The visibility check keeps a repeated call from restarting an animation for a list
            // already in the target state.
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

    private fun rippleBgForBottomBarIcons(view: View): Drawable {
        return ZCBaseUtilKt.getCircleSelector(
            ContextCompat.getColor(
                mActivity,
                R.color.ar_viewer_default_ripple_color
            ), true, view.background
        )
    }

    override fun getFragmentView(): View {
        return fragmentView
    }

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

    private fun showAnnotationActionsMenu(annotation: ARModelAnnotation, clickListener: AnnotationActionSelectListener) {
        // The menu is inflated from its stub only once and reused; inflating the same stub a
        // second time would fail.
        val menuLayout =
            annotationActionsMenuLayout ?: prepateAnnotationActionBottomSheet()
        annotationActionsMenuLayout = menuLayout
        val bottomSheetBehavior = BottomSheetBehavior.from(menuLayout)
                as CustomBottomSheetBehavior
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
        // Expanding is posted so it runs after layout, once the sheet, which may have just been
        // inflated, has been measured.
        menuLayout.post { bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    private fun prepateAnnotationActionBottomSheet(): View{
        val menuLayout = fragmentView.findViewById<ViewStub>(R.id.menu_viewstub)
            .inflate()
        val behavior = BottomSheetBehavior.from(menuLayout)
            as CustomBottomSheetBehavior
        // The sheet goes straight between hidden and expanded with no collapsed stop, and begins
        // hidden until an annotation is chosen.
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
        // The menu offers only edit and delete, in that order.
        val contentlist = ArrayList<AnnotationActionType>()
        contentlist.add(AnnotationActionType.EDIT)
        contentlist.add(AnnotationActionType.DELETE)

        menuRecyclerview.adapter = AnnotationActionsMenuAdapter(
            mActivity, contentlist
        )

        return menuLayout
    }

    /**
     * Annotate and move-annotation tips appear only with write permission; the rotate, zoom and
     * move-model tips are always listed, in this order.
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

    override fun onMarkerDetected(arMarkerScanHandler: ARMarkerScanHandler, arModel: ARModel) {
        viewModel.currentModel = arModel
        // Tracking stops after the first detection so later frames do not swap in another model
        // while this one loads.
        arMarkerScanHandler.setTrackingEnabled(false)
        this.arMarkerScanHandler = arMarkerScanHandler
        containerHelper?.onMarkerDetectionStateUpdated(true)
    }

    override fun onMarkerModelLoaded(arMarkerScanHandler: ARMarkerScanHandler, modelEntity: ModelEntity, arModel: ARModel) {
        onModelEntityLoaded(modelEntity)
        modelNameView.text = arModel.name
        updateViewOnModelLoadedInScene()
    }

    override fun onModelEntityLoaded(modelEntity: ModelEntity) {
        this.modelEntity = modelEntity
        // The actions tracker and model gesture listener are attached only when annotation is
        // allowed, so long-press annotation stays off in read-only viewers.
        if(viewerConfig.isModelAnnotationAllowed) {
            getModelActionsTracker().attachTo(modelEntity)
            modelEntity.registerGestureListener(this)
        }
        modelEntity.registerModelActionsListener(this)
        modelEntity.registerModelTransformationListener(this)
        // The camera helper may be absent, in which case no camera interaction events are
        // received.
        modelEntity.modelHelper.sceneHelper.cameraHelper?.registerCameraInteractionListener(this)
        val currentModel = viewModel.currentModel
        // Each stored annotation is re-added with a non-client action so it is drawn without being
        // added back into the model's list or treated as a user edit.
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
        // Only user-made additions are copied into the current model; annotations replayed from
        // the model at load time already exist in its list.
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

        // Listeners are attached to annotations loaded from the model and to those added by a long
        // press (action type 1); other client actions skip this step.
        if (!modelClientActionData.isClientAction || (modelClientActionData.isClientAction && modelClientActionData.clientActionType == 1)) {
            annotationEntity.registerGestureListener(this)
            annotationEntity.allowAnnotationMove = viewerConfig.isModelAnnotationAllowed
        }

        // Each annotation change refreshes the undo and redo buttons from the tracker's history.
        updateUndoRedoEnableState()
    }

    override fun onAnnotationDeleted(
        annotationEntity: AnnotationEntity,
        modelClientActionData: ModelClientActionData
    ) {
        val annotation = annotationEntity.annotation.tag
        // Only tags of type ARModelAnnotation are tracked in the model's list, so other tags are
        // ignored on delete and move.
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
        val annotation = annotationEntity.annotation.tag
        if (annotation is ARModelAnnotation) {
            // The stored positions are updated in place so the model carries the latest location
            // when saved.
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
        updateUndoRedoEnableState()
    }

    override fun onModelLongPressed(
        modelEntity: ModelEntity,
        hitPosition: Point3,
        cameraPosition: Point3
    ) {
        modelSceneView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        val modelAnnotation = ARModelAnnotation()
        modelAnnotation.title = getAnnotationLabelSuggestion()
        modelAnnotation.geometryPosition = getVector3d(hitPosition)
        modelAnnotation.cameraPosition = getVector3d(cameraPosition)
        val annotation = ModelAnnotaion(ModelAnnotaion.Type.TAG)
        annotation.tag = modelAnnotation
        annotation.data = AnnotationData(modelAnnotation.title, modelAnnotation.description)
        // The action data marks this as a client action of type 1, so onAnnotationAdded records it
        // in the model and attaches gesture listeners; the title and description are then asked
        // for once the entity exists.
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

    fun recenterAnnotationOnBottomSheetHeightUpdated(
        bottomSheetHeight: Int,
        annotationEntity: AnnotationEntity
    ) {
        // A zero or negative height means the sheet is gone, so any earlier shift is undone before
        // returning.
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
            // The navigation bar height is added because the sheet's own height does not include
            // the area the bar covers at the bottom of the content.
            val bottomSheetHeightWithNavBar = bottomSheetHeight + getNavigationBarHeight()
            val bottomAnchorHeight = contentLayout.height - bottomSheetHeightWithNavBar
            val availableFreeSpace = bottomAnchorHeight - topAnchorHeight
            // Centre of the visible area between the top bar and the bottom sheet
            val expectedAnnotationYPos = topAnchorHeight + (availableFreeSpace / 2)
            // Only moves content up, never down: when the annotation already sits above the centre
            // line the translation is left unchanged. Example: top bar bottom 200, content height
            // 2000, sheet 600 plus nav bar 100 gives bottom anchor 1300, free space 1100, target
            // 750; an annotation at 1000 shifts content by -250.
            if (expectedAnnotationYPos < annotationYPos) {
                val dx = expectedAnnotationYPos - annotationYPos
                contentLayout.translationY = dx
            }
        }
    }
}

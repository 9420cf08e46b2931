/*
 * Places loaded 3D models and their tag annotations into a Sceneform scene, and works with both AR
 * camera scenes and plain viewer scenes. A load builds a ModelRenderable asynchronously and wraps
 * it in a ModelNode, which goes under an AnchorNode when an ARCore anchor is given and directly
 * under the scene otherwise. The node's Box or Sphere collision shape then sets the camera
 * placement, or the scale limits and lighting in AR. Taps and long presses on the node are passed
 * to its ModelEntity; a long press first finds a surface point through a Filament pick that
 * retries around the touch. Annotation edits are checked against the ModelEntity before the node
 * tree changes, and the CameraHandler exists only for non-AR scenes, so camera requests do nothing
 * or are only delayed in AR.
 */
package com.zoho.creator.ar.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import com.google.android.filament.LightManager
import com.google.android.filament.utils.Float3
import com.google.ar.core.Anchor
import com.google.ar.core.AugmentedImage
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.SceneView
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.Sphere
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.SelectionVisualizer
import com.google.ar.sceneform.ux.TransformationSystem
import com.gorisse.thomas.sceneform.light.build
import com.zoho.creator.ar.Utils
import com.zoho.creator.ar.Utils.getFloat3
import com.zoho.creator.ar.Utils.getPoint3
import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.AnnotationHelper
import com.zoho.creator.ar.interfaces.CameraHelper
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.ar.interfaces.ModelHelper
import com.zoho.creator.ar.interfaces.ModelLoader
import com.zoho.creator.ar.interfaces.OnAnnotationAddListener
import com.zoho.creator.ar.interfaces.SceneHelper
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelAnnotaion
import com.zoho.creator.ar.model.ModelAnnotaion.Type
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.ModelData
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ar.ui.annotation.AnnotationMoveListener
import com.zoho.creator.ar.ui.annotation.AnnotationNode
import com.zoho.creator.ar.ui.annotation.TagAnnotationNode
import com.zoho.creator.ar.ui.camera.CameraHandler
import com.zoho.creator.ar.ui.camera.CameraNodeTargetProvider
import kotlin.math.abs
import kotlin.math.max

/**
 * The class is its own SelectionVisualizer with empty apply and remove methods, so each model's
 * TransformationSystem can select nodes without drawing any selection indicator.
 */
@SuppressLint("ClickableViewAccessibility")
internal class SceneHandler(private val context: Context, private val sceneView: SceneView) : SelectionVisualizer, ModelLoader, SceneHelper, ModelHelper, AnnotationHelper {

    /**
     * Set only in init and only when the scene camera is not an AR camera; every use goes through
     * a safe call, so AR scenes skip camera moves.
     */
    private var cameraHandler: CameraHandler? = null
    /**
     * Built on the first long press; findApproximateTouchPoint indexes it and stops retrying once
     * the index reaches its size of nine.
     */
    private val touchPickOffset: Array<FloatArray> by lazy { createTouchPickOffset() }

    init {
        // Making the handler the scene's touch listener lets it steer the orbit camera in non-AR
        // viewing.
        if (!sceneView.scene.camera.isArCamera) {
            cameraHandler = CameraHandler(context, sceneView).apply {
                sceneView.scene.setOnTouchListener(this)
            }
        }
    }

    override fun loadModel(modelData: ModelData, listener: ModelEntityLoadListener?) {
        loadModelInternal(modelData, listener)
    }

    override fun reAttachModelEntity(modelEntity: ModelEntity, anchor: Anchor?) {
        // When the old parent is an AnchorNode, that anchor node is also taken out of the scene,
        // so the previous anchor leaves nothing behind once the model moves to the new parent.
        modelEntity.node.parent?.let { parentNode ->
            parentNode.removeChild(modelEntity.node)
            if (parentNode is AnchorNode) {
                parentNode.parent?.removeChild(parentNode)
            }
        }
        // attachModelNodeToScene resets the node's transform and scale range before reparenting,
        // and updateModelHelper then hands this handler back to the entity.
        attachModelNodeToScene(modelEntity, anchor)
        modelEntity.updateModelHelper(this)
    }

    private fun loadModelInternal(data: ModelData, listener: ModelEntityLoadListener?) {
        val uri = data.uri
        // The glTF flag comes from the uri. A null renderable and an exceptional completion both
        // end in onModelEntityLoadFailed, so the listener hears exactly one outcome.
        ModelRenderable.Builder()
            .setSource(context, uri)
            .setIsFilamentGltf(Utils.isGltfFile(uri))
            .build()
            .thenAccept { renderable ->
                if (renderable != null) {
                    val modelEntity = createModelNodeAndAddToScene(renderable, data)
                    listener?.onModelEntityLoaded(modelEntity)
                }else {
                    listener?.onModelEntityLoadFailed()
                }
            }
            .exceptionally { ex ->
                listener?.onModelEntityLoadFailed()
                // Returning null completes the derived future normally instead of passing the
                // exception on.
                return@exceptionally null
            }
    }

    private fun createModelNodeAndAddToScene(renderable: ModelRenderable, data: ModelData): ModelEntity {
        // Each model gets its own TransformationSystem, with this handler as its selection
        // visualizer.
        val transformationSystem = TransformationSystem(context.resources.displayMetrics, this)
        val modelNode = ModelNode(context, transformationSystem)
        val entity = ModelEntity(modelNode, this)
        var parentNode: Node? = null
        // With an anchor, translation, scaling and node transforms are enabled so the user can
        // move and resize the model in AR. Without one, the model hangs directly off the scene
        // with those gestures off, and the model node itself is the node added to the scene.
        if (data.anchor != null) {
            parentNode = AnchorNode(data.anchor)
            modelNode.parent = parentNode
            parentNode.parent = sceneView.scene
            modelNode.translationController.isEnabled = true
            modelNode.scaleController.isEnabled = true
            modelNode.setNodeTransformEnabled(true)
        } else {
            modelNode.parent = sceneView.scene
            modelNode.translationController.isEnabled = false
            modelNode.scaleController.isEnabled = false
            modelNode.setNodeTransformEnabled(false)
            parentNode = modelNode
        }
        // minScale 0.001 lets very large models shrink a long way, and zero elasticity stops
        // scaling from overshooting the limits; in AR, fixModelAndCameraPositions later replaces
        // minScale and sensitivity.
        modelNode.scaleController.minScale = 0.001f
        modelNode.scaleController.sensitivity = 0.2f
        modelNode.scaleController.elasticity = 0.0f
        modelNode.renderable = renderable
        // Only a hit on the model node itself counts, so taps on child annotation nodes are not
        // reported as model taps.
        modelNode.setOnTapListener { hitTestResult, _ ->
            if (hitTestResult.node === modelNode) {
                entity.onModelClicked(getPoint3(hitTestResult))
            }
        }
        // The picked world point is converted to model-local coordinates so it stays correct when
        // the model is moved or scaled. It is paired with a quick-view camera position; if no
        // point is found, nothing is reported.
        modelNode.setOnLongPressListener { hitTestResult, motionEvent ->
            val scene = modelNode.scene ?: return@setOnLongPressListener
            findApproximateTouchPoint(scene, modelNode, motionEvent.x, motionEvent.y, object : TouchPointPickListener {
                override fun onModelTouchPointPicked(modelTouchPoint: Vector3) {
                    val convertedPoint = modelNode.worldToLocalPoint(modelTouchPoint)
                    val point3 = Point3(convertedPoint)
                    val camPosition3 = findQuickViewCameraPosition(modelNode, scene)
                    entity.onModelLongPressed(point3, Point3(camPosition3))
                }

                override fun onModelTouchPointUndetected() {

                }
            })
        }
        // The node already has its scene at this point, which fixModelAndCameraPositions needs:
        // when node.scene is null it returns only the fallback position.
        val modelParentNode = parentNode
        sceneView.scene.addChild(modelParentNode)
        // The returned point is either data.cameraInitialPosition or one derived from the model
        // bounds. It becomes the entity's camera initial position, which recenterModelInScene
        // later reads.
        entity.setCameraInitialPosition(fixModelAndCameraPositions(modelNode, data.cameraInitialPosition, data.target, false))
        if (sceneView.scene.camera.isArCamera) {
            addPointLightToModel(modelNode)
        }
        modelNode.select()
        return entity
    }

    /**
     * Each call tests one offset. Filament picks at that pixel with y flipped (viewportHeight -
     * y), because Filament's viewport origin is bottom-left, and the result arrives on the main
     * looper. The picked fragment depth builds a ray for a Sceneform hit test at the unflipped
     * point.
     */
    private fun findApproximateTouchPoint(scene: Scene, node: ModelNode, touchX: Float, touchY: Float, listener: TouchPointPickListener, indexToTest: Int = 0) {
        // An index past the table ends the search quietly; the recursion below reports undetected
        // before it gets here.
        val offsets = touchPickOffset.getOrNull(indexToTest) ?: return
        val padPx = Utils.dp2px(6, context)
        // Example: if dp2px returns 18 and offset index 5 is (1,1), a touch at (100,200) is tested
        // at (118,218).
        val newX = touchX + (padPx * offsets[0])
        val newY = touchY + (padPx * offsets[1])
        val offsetX: Int = newX.toInt()
        val offsetY: Int = newY.toInt()
        node.scene?.renderer?.filamentView?.pick(offsetX, scene.camera.viewportHeight - offsetY, Handler(Looper.getMainLooper())) { result ->
            val ray = scene.camera.screenPointToRay(offsetX, offsetY, result.fragCoords[2])
            val hitTestResult = scene.hitTest(ray, true)
            // A miss moves on to the next offset, and after the ninth miss the result is
            // undetected. Hitting a different node ends the search at once as undetected, so a
            // point behind another node is never returned.
            if (hitTestResult.node == null) {
                val newIndexToTest = indexToTest + 1
                if (newIndexToTest >= touchPickOffset.size) {
                    listener.onModelTouchPointUndetected()
                }else {
                    findApproximateTouchPoint(scene, node, touchX, touchY, listener, newIndexToTest)
                }
            }else if (hitTestResult.node == node) {
                listener.onModelTouchPointPicked(hitTestResult.point)
            }else {
                listener.onModelTouchPointUndetected()
            }
        }
    }

    /**
     * Pad multipliers for findApproximateTouchPoint: the touch point itself first, then the eight
     * points around it.
     */
    private fun createTouchPickOffset(): Array<FloatArray> {
        return arrayOf(
            floatArrayOf(0f, 0f),
            floatArrayOf(1f, 0f), floatArrayOf(-1f, 0f), floatArrayOf(0f, 1f), floatArrayOf(0f, -1f),
            floatArrayOf(1f, 1f), floatArrayOf(1f, -1f), floatArrayOf(-1f, 1f), floatArrayOf(-1f, -1f)
        )
    }

    /**
     * In AR, the vector from the collision-shape center (in world space) to the camera is added to
     * the local center and then rotated by the inverse local rotation, giving a camera point in
     * the model's frame. Example: local center (0,0.5,0) at world (0,0.5,-1) with the camera at
     * (0,1.5,0) gives (0,1.5,1) before rotation. Shapes other than Box or Sphere throw.
     */
    fun findQuickViewCameraPosition(node: ModelNode, scene: Scene): Vector3 {
        if (scene.camera.isArCamera) {
            val shape = node.collisionShape
            val localPosition =
                when (shape) {
                    is Box -> shape.center
                    is Sphere -> shape.center
                    else ->  {
                        throw RuntimeException("Unknown collision shape detected for model node")
                    }
                }
            val wrldPosition = node.localToWorldPoint(localPosition)
            val quickViewCamPosition = Vector3.add(localPosition, (Vector3.subtract(scene.camera.worldPosition, wrldPosition)))
            return Quaternion.rotateVector(node.localRotation.inverted(), quickViewCamPosition)
        }else {
            return scene.camera.worldPosition
        }
    }

    /**
     * Returns the camera position to store. If the node has no scene or no Box or Sphere shape,
     * the given position, or the origin, comes back with no changes made.
     */
    private fun fixModelAndCameraPositions(node: ModelNode, cameraInitialPosition: Point3?, target: AugmentedImage? = null, focus: Boolean = false): Point3 {
        val cameraInitialPositionToReturn = cameraInitialPosition ?: Point3(0f, 0f, 0f)
        val scene = node.scene ?: return cameraInitialPositionToReturn
        val (localPosition, extents, size) =
        when (val shape = node.collisionShape) {
            is Box -> Triple(shape.center, shape.extents, shape.size)
            is Sphere -> Triple(shape.center, Vector3(shape.radius, shape.radius, shape.radius), Vector3(2f * shape.radius, 2f * shape.radius, 2f * shape.radius))
            else -> Triple(null, null, null)
        }
        if (localPosition == null || extents == null || size == null) {
            return cameraInitialPositionToReturn
        }
        val nnExtents = extents
        val wrldPosition = node.localToWorldPoint(localPosition)
        // Box extents are half-sizes, so this is the longest full side; for example, extents
        // (0.5,1,0.25) give 2.
        val maxDimension = 2.0f * maxOf(nnExtents.x, maxOf(nnExtents.y, nnExtents.z))
        // The fallback is a new Point3, so this changes no caller's object. Example: center
        // (0,1,0) and maxDimension 2 place the camera at (2,3,2), one longest side away along each
        // axis.
        if (cameraInitialPosition == null) {
            cameraInitialPositionToReturn.set(wrldPosition.x + 1.0f * maxDimension, wrldPosition.y + 1.0f * maxDimension, wrldPosition.z + 1.0f * maxDimension)
        }
        if (!scene.camera.isArCamera) {
            // Making the pivot a child of the model keeps it at the model's center as the model
            // moves, and the target provider orbits around it.
            val parentNode = Node().apply {
                worldPosition = wrldPosition
            }
            node.addChild(parentNode)
            val camPosition3To = Vector3(cameraInitialPositionToReturn.x, cameraInitialPositionToReturn.y, cameraInitialPositionToReturn.z)
            /*fix camera and model positions for cases where model does not have origin as it's centre*/
            scene.camera.apply {
                // The far plane starts at 1 and, 250 ms later, is widened to the larger of 30 and
                // ten times maxDimension; for example, maxDimension 5 gives 50.
                nearClipPlane = 0.01f
                farClipPlane = 1.0f
                worldPosition = camPosition3To
                setCameraTargetProvider(CameraNodeTargetProvider(node, parentNode))
            }
            sceneView.postDelayed({
                scene.camera.farClipPlane = max(30f, 10f * maxDimension)
                if (focus) {
                    // The focus animation starts from a point offset by the extents and by 2.25
                    // times maxDimension along z, and ends at the stored initial position.
                    val camPosition3From = Float3(wrldPosition.x + nnExtents.x, wrldPosition.y + nnExtents.y, wrldPosition.z + maxDimension * 2.25f)
                    val camTarget = getFloat3(parentNode.worldPosition)
                    val camUp = camTarget
                    cameraHandler?.animateOrbitCamera(camPosition3From, getFloat3(camPosition3To), camUp, camTarget)
                }
            }, 250)
        } else {
            // In AR, minScale keeps the smallest side at least 0.05 after scaling. A smallest side
            // of 0.01 gives minScale 5, and if that passes maxScale, maxScale becomes 50.
            node.scaleController.minScale = 0.05f / Vector3.componentMin(size)
            if (node.scaleController.minScale > node.scaleController.maxScale) {
                node.scaleController.maxScale = 10 * node.scaleController.minScale
            }
            node.scaleController.sensitivity = findApproximateSensitivityForModelScale(size)
            if (target != null) {
                // With an augmented image target, the scale makes the longest side match the
                // larger of the image's X and Z extents; for example, a 0.2 extent against a
                // longest side of 2 gives 0.1. The controller's localScale is kept in step with
                // the node's scale.
                val scaleToApply = target.extentX.coerceAtLeast(target.extentZ) / Vector3.componentMax(size)
                node.localScale = Vector3(scaleToApply, scaleToApply, scaleToApply)
                node.scaleController.localScale = Vector3(scaleToApply, scaleToApply, scaleToApply)
            }
        }
        return cameraInitialPositionToReturn
    }

    /**
     * The result is 0.2 divided by the largest component of the size; a largest side of 4 gives
     * 0.05.
     */
    private fun findApproximateSensitivityForModelScale(modelScale: Vector3): Float {
        val bias = 0.2f
        val maxScaleAxis = Vector3.componentMax(modelScale)
        var copyOfMaxScaleAxis = abs(maxScaleAxis)
        do {
            copyOfMaxScaleAxis /= 10f
        }while (copyOfMaxScaleAxis >= 1f)
        return bias / maxScaleAxis
    }

    /**
     * The scale range is reset to 0.75–1.75 and the world transform cleared, so the model starts
     * from identity whatever its earlier placement. The return value of fixModelAndCameraPositions
     * is dropped, so the entity keeps its stored camera position.
     */
    private fun attachModelNodeToScene(modelEntity: ModelEntity, anchor: Anchor?) {
        val node: ModelNode = modelEntity.node
        var parentNode: Node? = null
        node.scaleController.minScale = 0.75f
        node.scaleController.maxScale = 1.75f
        node.scaleController.localScale = Vector3.one()
        node.worldPosition = Vector3.zero()
        node.worldRotation = Quaternion.identity()
        node.worldScale = Vector3.one()
        if (anchor != null) {
            parentNode = AnchorNode(anchor)
            node.parent = parentNode
            parentNode.parent = sceneView.scene
            node.translationController.isEnabled = true
            node.scaleController.isEnabled = true
            node.setNodeTransformEnabled(true)
            // This runs after the reset above and only for anchored models; in AR,
            // fixModelAndCameraPositions may raise it again from the model size.
            node.scaleController.minScale = 0.001f
            fixModelAndCameraPositions(node, modelEntity.cameraInitialPosition)
            addPointLightToModel(node)
        } else {
            node.parent = sceneView.scene
            node.translationController.isEnabled = false
            node.scaleController.isEnabled = false
            fixModelAndCameraPositions(node, modelEntity.cameraInitialPosition)
            node.setNodeTransformEnabled(false)
        }
    }

    /**
     * The shape center is used only to check that the shape is a Box or Sphere. The two lights sit
     * one model height above and below the node's world position.
     */
    private fun addPointLightToModel(node: ModelNode) {
        val (localPosition, size) =
            when (val shape = node.collisionShape) {
                is Box -> shape.center to shape.size
                is Sphere -> shape.center to Vector3(2f * shape.radius, 2f * shape.radius, 2f * shape.radius)
                else -> null to null
            }
        if (localPosition == null || size == null) {
            return
        }
        val wrldPosition = node.worldPosition
        // Returns the Filament entity id created by build; the renderer adds it below and removes
        // it on deactivation.
        fun getLight(position: Vector3): Int {
            val light = LightManager.Builder(LightManager.Type.DIRECTIONAL).run {
                position(position.x, position.y, position.z)
                intensity(100_000f)  // Very high intensity
                castShadows(false)
                build()
            }
            return light
        }
        val frontPos = Vector3(wrldPosition.x, wrldPosition.y + size.y, wrldPosition.z)
        val frontLight = getLight(frontPos)
        val rearPos = Vector3(wrldPosition.x, wrldPosition.y - size.y, wrldPosition.z)
        val rearLight = getLight(rearPos)
        // If the node has no scene or renderer, the lights are built but never added or removed.
        node.scene?.renderer?.let {
            it.addEntity(frontLight)
            it.addEntity(rearLight)
            // Take the lights out of the renderer once the model node leaves the scene
            node.addLifecycleListener(object : Node.LifecycleListener {
                override fun onActivated(node: Node) {

                }

                override fun onUpdated(node: Node, frameTime: FrameTime) {

                }

                override fun onDeactivated(node: Node) {
                    it.removeEntity(frontLight)
                    it.removeEntity(rearLight)
                }
            })
        }
    }

    override fun addAnnotationToModel(modelEntity: ModelEntity, modelAnnotaion: ModelAnnotaion, geometryPosition: Point3, cameraPosition: Point3, modelClientActionData: ModelClientActionData, listener: OnAnnotationAddListener?) {
        // Only TAG annotations are built; any other type returns without calling the listener.
        when (modelAnnotaion.type) {
            Type.TAG -> {
                // The node builds asynchronously, so attaching, creating the entity and wiring the
                // listeners all happen in the completion callback.
                TagAnnotationNode.Builder(context, modelAnnotaion).build().thenAccept { annotationNode ->
                    addAnnotationNodeToModelNode(modelEntity.node, annotationNode, geometryPosition)
                    val annotationEntity = AnnotationEntity(modelAnnotaion, annotationNode, modelEntity, this, geometryPosition, cameraPosition)
                    annotationNode.setOnAnnotationTapListener { hitTestResult, motionEvent ->
                        if (hitTestResult.node === annotationNode) {
                            annotationEntity.onAnnotationClicked(motionEvent)
                        }
                    }
                    annotationNode.setOnAnnotationLongPressListener { hitTestResult, motionEvent ->
                        if (hitTestResult.node === annotationNode) {
                            annotationEntity.onAnnotationLongPressed(motionEvent)
                        }
                    }
                    annotationNode.setAnnotationMoveListener(object : AnnotationMoveListener {
                        override fun onAnnotationMoveAction(action: Int, annotationNode: AnnotationNode, geometryPos: Vector3) {
                            when (action) {
                                -1 -> {
                                    annotationEntity.onAnnotationMoveStarted()
                                }
                                MotionEvent.ACTION_UP -> {
                                    annotationEntity.onAnnotationMoveEnded()
                                    modelEntity.node.scene?.let { scene ->
                                        val actionData = ModelClientActionData(true, 1)
                                        val cameraPosition = findQuickViewCameraPosition(modelEntity.node, scene)
                                        modelEntity.onAnnotationMoved(annotationEntity, Point3(geometryPos), Point3(cameraPosition), actionData)
                                    }
                                }
                            }
                        }
                    })
                    // The caller's listener hears about the new entity before the model entity
                    // records the addition.
                    listener?.onAnnotationEntityAdded(annotationEntity)
                    modelEntity.onAnnotationAdded(annotationEntity, modelClientActionData)
                }
            }
            else -> {

            }
        }
    }

    override fun addAnnotationToModel(modelEntity: ModelEntity, annotationEntity: AnnotationEntity, modelClientActionData: ModelClientActionData) {
        // Notifies only when the node was actually attached, so an annotation that already has a
        // parent produces no second add callback.
        val added = addAnnotationNodeToModelNode(modelEntity.node, annotationEntity.node, annotationEntity.geometryPosition)
        if (added) {
            modelEntity.onAnnotationAdded(annotationEntity, modelClientActionData)
        }
    }

    private fun addAnnotationNodeToModelNode(node: ModelNode, annotationNode: AnnotationNode, geometryPosition: Point3): Boolean {
        // A node that already has a parent is left alone; this is the one check against attaching
        // it twice.
        if (annotationNode.parent != null) {
            return false
        }
        annotationNode.parent = node
        // geometryPosition is in model-local coordinates, the same frame the long-press point is
        // converted into.
        annotationNode.setRealLocalPosition(Vector3(geometryPosition.x, geometryPosition.y, geometryPosition.z))
        node.addChild(annotationNode)
        return true
    }

    override fun deleteAnnotationFromModel(annotationEntity: AnnotationEntity, modelClientActionData: ModelClientActionData) {
        // The call is ignored unless the owning ModelEntity still recognises the annotation; this
        // also keeps a second delete from removing and notifying twice.
        if (!annotationEntity.modelEntity.isValidAnnotation(annotationEntity)) return
        annotationEntity.modelEntity.node.removeChild(annotationEntity.node)
        annotationEntity.modelEntity.onAnnotationDeleted(annotationEntity, modelClientActionData)
    }

    override fun moveAnnotation(annotationEntity: AnnotationEntity, toPosition: Point3, toCameraPosition: Point3, modelClientActionData: ModelClientActionData) {
        if (!annotationEntity.modelEntity.isValidAnnotation(annotationEntity)) return
        // The node is moved first, then the model entity is notified with both the new position
        // and the camera position.
        annotationEntity.node.setRealLocalPosition(Vector3(toPosition.x, toPosition.y, toPosition.z), false, 6f)
        annotationEntity.modelEntity.onAnnotationMoved(annotationEntity, toPosition, toCameraPosition, modelClientActionData)
    }

    override fun updateAnnotationData(annotationEntity: AnnotationEntity, data: AnnotationData?, modelClientActionData: ModelClientActionData) {
        if (!annotationEntity.modelEntity.isValidAnnotation(annotationEntity)) return
        when (annotationEntity.annotation.type) {
            Type.TAG -> {
                // The previous data is kept so onAnnotationDataUpdated gets old and new values,
                // after the tag view has been refreshed.
                val origData = annotationEntity.annotation.data
                annotationEntity.annotation.data = data
                (annotationEntity.node as TagAnnotationNode).notifyDataChangeToView()
                annotationEntity.modelEntity.onAnnotationDataUpdated(annotationEntity, origData, data, modelClientActionData)
            }
            else -> {

            }
        }
    }

    override fun recenterModelInScene(modelEntity: ModelEntity) {
        // AR scenes have no camera handler, so only viewer scenes move; a missing initial position
        // is logged and nothing changes.
        val cameraInitialPosition = modelEntity.cameraInitialPosition
        val origin: Float3?
        if (cameraInitialPosition != null) {
            origin = Float3(cameraInitialPosition.x, cameraInitialPosition.y, cameraInitialPosition.z)
            cameraHandler?.resetCameraToPosition(origin)
        }else {
            Log.e("AugmentedReality", "Skipping recenter as initial camera position missing")
        }
    }

    override fun removeModelFromScene(modelEntity: ModelEntity) {
        // For an anchored model the whole AnchorNode, with the model inside, leaves the scene;
        // otherwise only the model is removed from its parent.
        modelEntity.node.parentNode?.let { parentNode ->
            if (parentNode is AnchorNode) {
                parentNode.parent?.removeChild(parentNode)
            }else {
                parentNode.removeChild(modelEntity.node)
            }
        }
    }

    /**
     * Left empty, so selection changes draw nothing.
     */
    override fun applySelectionVisual(node: BaseTransformableNode) {

    }

    override fun removeSelectionVisual(node: BaseTransformableNode) {

    }

    /**
     * Returns this handler as the SceneHelper, so scene operations reach the same instance.
     */
    override fun getSceneHelper(): SceneHelper {
        return this
    }

    override fun getCameraHelper(): CameraHelper? {
        // Null in AR scenes, because the handler is created only for non-AR cameras.
        return cameraHandler
    }

    override fun focusToAnnotation(annotationEntity: AnnotationEntity, recenter: Boolean, onComplete: () -> Unit) {
        if (cameraHandler == null) {
            // Without a camera handler, only report completion after a short delay
            sceneView.postDelayed({onComplete() }, 200L)
            return
        }
        // The camera goes back to the camera position stored on the annotation, and onComplete is
        // passed on to run when the handler finishes.
        val targetCamPosition3 = annotationEntity.cameraPosition
        val targetCamPosition = Float3(targetCamPosition3.x, targetCamPosition3.y, targetCamPosition3.z)
        cameraHandler?.resetCameraToPosition(targetCamPosition, onComplete)
    }
}

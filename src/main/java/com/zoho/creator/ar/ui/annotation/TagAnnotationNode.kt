/*
 * Builds a text-label annotation whose ViewRenderable is made asynchronously by the Builder, and
 * which keeps a steady on-screen size and eases toward its target every frame. The Builder
 * inflates the label view, keeps its TextView, builds the renderable and completes a future with
 * the node. The node writes the annotation's label into that TextView at construction and again in
 * notifyDataChangeToView. onActivate caches tan(fov/2). onUpdate uses that value with the camera
 * distance to set worldScale, then moves toward newRealLocalPosition and adds a camera-direction
 * offset outside AR cameras.
 */
package com.zoho.creator.ar.ui.annotation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.Sphere
import com.google.ar.sceneform.math.MathHelper
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ViewRenderable
import com.zoho.creator.ar.R
import com.zoho.creator.ar.model.ModelAnnotaion
import java.util.concurrent.CompletableFuture
import kotlin.math.tan

class TagAnnotationNode private constructor(private val builder: Builder) :
    AnnotationNode(builder.context) {

    private var descriptionNode: Node? = null

    /**
     * Reused and returned each frame instead of allocating a new vector.
     */
    private var currentLocalPosition: Vector3 = Vector3.zero()

    //This value will be used for the scaling
    private var fovScaleFactor: Float = 1.0F

    init {
        updateLabelToView()
    }

    override fun onActivate() {
        super.onActivate()
        val camera = scene?.camera
        if (camera != null) {
            // A 60° vertical FOV gives tan(30°) ≈ 0.577.
            fovScaleFactor = tan(Math.toRadians(camera.verticalFovDegrees.toDouble()) / 2).toFloat()
        }
    }

    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        scene?.camera?.let {
            val relatedPosition = Vector3.subtract(it.worldPosition, worldPosition)
            val scale = calculateScaleRelatedToCamera(relatedPosition)
            worldScale = Vector3(scale, scale, scale)
            localPosition = getUpdatedLocalPosition(frameTime, relatedPosition, scale)
        }
        descriptionNode?.let { descriptionNode ->
            val height = getNodeHeight()
            // The description node sits 10% above the node's height: a height of 0.2 gives 0.22.
            val newPos = height + height / 10F
            if (newPos != localPosition.y) {
                descriptionNode.setLocalPosition(Vector3(0.0f, newPos, 0.0f))
            }
        }
    }

    private fun calculateScaleRelatedToCamera(relatedPosition: Vector3): Float {
        // Scale grows linearly with camera distance, so the label keeps a roughly constant screen
        // size. At 2 units with a 60° FOV, 2 × 0.577 / 1.732 ≈ 0.667.
        return relatedPosition.length() * fovScaleFactor / FOCAL_LENGTH_FACTOR
    }

    override fun setRealLocalPosition(
        position: Vector3,
        smoothTransition: Boolean,
        lerpFactor: Float
    ) {
        super.setRealLocalPosition(position, smoothTransition, lerpFactor)
        // An instant move is applied and rescaled now rather than waiting for the next onUpdate.
        if (!smoothTransition) {
            localPosition = position
            //Update scaling
            scene?.camera?.let {
                val relatedPosition = Vector3.subtract(it.worldPosition, worldPosition)
                val scale = calculateScaleRelatedToCamera(relatedPosition)
                worldScale = Vector3(scale, scale, scale)
            }
        }
    }

    private fun getUpdatedLocalPosition(
        frameTime: FrameTime,
        relatedPosition: Vector3,
        scale: Float
    ): Vector3 {
        val current = newRealLocalPosition
        if (current != null) {
            // At 16 ms per frame and a factor of 16, each frame covers about 26% of the remaining
            // gap. Frames of 62.5 ms or longer clamp to 1 and snap to the target.
            val lerpAmount = MathHelper.clamp(frameTime.deltaSeconds * lerpFactor, 0.0f, 1.0f)
            realLocalPosition = Vector3.lerp(realLocalPosition, current, lerpAmount)
            val delta = Math.abs(Vector3.subtract(current, realLocalPosition).length())
            // The transition ends once within 0.001 of the target.
            if (delta <= 0.001F) {
                newRealLocalPosition = null
            }
        }

        // The offset applies only when the node's collision shape is a Box; otherwise the resting
        // position is used as is.
        val collisionShape = getCollisionShape()
        val box = if (collisionShape is Box) {
            collisionShape
        } else {
            null
        }

        if (box != null) {
            val size = box.size
            val scene = scene
            val isArCamera = scene?.camera?.isArCamera ?: false
            // relatedPosition points from the node to the camera, so outside AR the label is
            // pushed toward the camera by the scaled box diagonal.
            var offset = if (scene != null && isArCamera) {
                Vector3.zero()
            } else {
                relatedPosition.normalized().scaled(size.length() * scale)
            }
            //Mirror the direction of the offset while dragging
            if (isBeingDragged) {
                // While dragging, the label is pushed away from the camera instead.
                offset = offset.negated()
            }

            currentLocalPosition.x = offset.x + realLocalPosition.x
            currentLocalPosition.y = offset.y + realLocalPosition.y
            currentLocalPosition.z = offset.z + realLocalPosition.z
        } else {
            currentLocalPosition.set(realLocalPosition)
        }

        return currentLocalPosition
    }

    private fun getNodeHeight(): Float {
        // Reads the renderable's collision shape: a Box gives its y size, a Sphere gives its
        // radius, and anything else gives 0.
        val collisionShape = renderable?.collisionShape
        if (collisionShape != null) {
            when (collisionShape) {
                is Box -> {
                    return collisionShape.size.y
                }
                is Sphere -> {
                    return collisionShape.radius
                }
            }
        }
        return 0F
    }

    fun notifyDataChangeToView() {
        updateLabelToView()
    }

    private fun updateLabelToView() {
        // A missing data object or label shows empty text.
        builder.tagLabelView.text = builder.tagAnnotation.data?.label ?: ""
    }

    class Builder(val context: Context, val tagAnnotation: ModelAnnotaion) {

        lateinit var tagLabelView: TextView

        /**
         * buildLabelView runs before the node is constructed, so tagLabelView is initialized when
         * the node's init writes the label text.
         */
        fun build(): CompletableFuture<TagAnnotationNode> {
            val future = CompletableFuture<TagAnnotationNode>()
            ViewRenderable.builder()
                .setView(context, buildLabelView())
                .setAlpha(tagAnnotation.alpha)
                .setType(3)
                .setOccludedAlpha(tagAnnotation.occludedAlpha)
                .build().thenAccept { renderable: ViewRenderable? ->
                    if (renderable != null) {
                        // Shadows are turned off on the label renderable before the node is
                        // created.
                        renderable.isShadowCaster = false
                        renderable.isShadowReceiver = false
                        renderable.renderPriority = 7
                        val node = TagAnnotationNode(this)
                        node.renderable = renderable
                        future.complete(node)
                    }
                }.exceptionally { throwable ->
                    future.completeExceptionally(throwable)
                    // Build failures are passed on to the returned future.
                    null
                }
            return future
        }

        private fun buildLabelView(): View {
            // The FrameLayout parent only resolves the layout params; attachToRoot is false, so
            // nothing is attached.
            val labelView = LayoutInflater.from(context).inflate(
                R.layout.annotation_tag_label_layout,
                FrameLayout(context),
                false
            )
            // Assumes the layout's root view is a TextView; the node later writes the label text
            // into it.
            tagLabelView = labelView as TextView
            return labelView
        }


    }

    companion object {
        private const val FOCAL_LENGTH_FACTOR = 1.732f
    }
}

/*
 * Turns horizontal drags on a selected node into yaw about the parent's up axis, easing the node
 * toward the accumulated target rotation. onContinueTransformation only updates
 * desiredLocalRotation. onUpdated, called each frame, slerps the node toward that target, reports
 * every applied rotation to rotationListener and clears the target once reached.
 */
package com.zoho.creator.ar.ui.gesture

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.MathHelper
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseGestureRecognizer
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.BaseTransformationController
import com.google.ar.sceneform.ux.DragGesture

class PanRotationController(transformableNode: BaseTransformableNode,
                            gestureRecognizer: BaseGestureRecognizer<DragGesture>) : BaseTransformationController<DragGesture>(
    transformableNode,
    gestureRecognizer
) {

    /**
     * The pending target rotation, or null once the node has reached it. Each drag event composes
     * onto this value rather than onto the lagging current rotation.
     */
    private var desiredLocalRotation: Quaternion? = null
    private val deviceScale = gestureRecognizer.deviceScale

    private val vectorUp = Vector3.up()
    private val vectorRight = Vector3.right()
    private var rotationRateDegrees = 3f
    private var allowYRotation = false

    var rotationListener: RotationListener? = null


    override fun canStartTransformation(gesture: DragGesture): Boolean {
        return if (gesture.targetNode == null) {
            false
        } else transformableNode.isSelected
    }

    override fun onUpdated(node: Node, frameTime: FrameTime) {
        updateRotation(frameTime)
    }

    /**
     * Stays true after the finger lifts until the eased rotation catches up.
     */
    override fun isTransforming(): Boolean = super.isTransforming() || desiredLocalRotation != null

    override fun onContinueTransformation(gesture: DragGesture) {
        val delta = gesture.delta
        // Degrees of yaw. For example, a delta.x of 100 with deviceScale 2 gives 100 / 2 × 3 =
        // 150°.
        val rotationAmount = delta.x / deviceScale * rotationRateDegrees
        var rotationQuaternion = Quaternion(vectorUp, rotationAmount)
        // Yaw is applied on the left of the pending target rotation (or the current one), so it
        // turns about the parent's up axis rather than the node's tilted one.
        rotationQuaternion = Quaternion.multiply(rotationQuaternion, desiredLocalRotation ?: transformableNode.localRotation)

        if (allowYRotation) {
            val rotationY = delta.y / deviceScale * rotationRateDegrees
            var rotationQuaternionY = Quaternion(vectorRight, rotationY)
            // Pitch is also multiplied on the left, so it turns about the parent's right axis.
            rotationQuaternionY = Quaternion.multiply(rotationQuaternionY, rotationQuaternion)
            rotationQuaternion = rotationQuaternionY
        }

        desiredLocalRotation = rotationQuaternion

    }

    override fun onEndTransformation(gesture: DragGesture) {
    }

    private fun updateRotation(time: FrameTime) {
        var desired: Quaternion = desiredLocalRotation?: return
        val current = transformableNode.localRotation

        val tau = 1.0f / 8.0f
        // The per-frame blend factor. At 60 fps it is 0.0167 / 0.125 ≈ 0.13 of the remaining gap,
        // and any frame of 125 ms or longer jumps straight to the target.
        val t = MathHelper.clamp(time.deltaSeconds / tau, 0.0f, 1.0f)

        val relativeRotation: Quaternion = Quaternion.slerp(current, desired, t)

        // Snap to the target once the interpolated rotation is close enough
        if (Math.abs(Quaternion.dotQuaternion(relativeRotation, desired)) >= 0.99995f) {
            // The absolute value is used because q and −q are the same rotation. Once the dot
            // product is near 1, the node is set exactly to desired and the target is dropped.
            desiredLocalRotation = null
        } else {
            desired = relativeRotation
        }
        transformableNode.localRotation = desired
        rotationListener?.onRotationUpdate(desired)
    }

    interface RotationListener {
        fun onRotationUpdate(rotation: Quaternion)
    }
}

/*
 * Registers with the recognizer and follows only gestures that start while it is enabled and its
 * node is selected. Each update shifts the node's projected screen point by the change in the
 * fingers' midpoint. It then places the node on the camera ray through the shifted point.
 */
package com.zoho.creator.ar.ui.gesture

import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseGesture
import com.google.ar.sceneform.ux.BaseGestureRecognizer
import com.google.ar.sceneform.ux.BaseTransformableNode

/**
 * Moves the selected model with two fingers: the model follows the midpoint of the fingers across
 * the screen and keeps its distance from the camera.
 */
class TwoFingerMoveController(private val transformableNode: BaseTransformableNode,
                              gestureRecognizer: BaseGestureRecognizer<TwoFingerMoveGesture?>) :
    BaseGestureRecognizer.OnGestureStartedListener<TwoFingerMoveGesture?>, BaseGesture.OnGestureEventListener<TwoFingerMoveGesture> {

    var isEnabled = true
    private val lastMidPosition = Vector3()

    init {
        gestureRecognizer.addOnGestureStartedListener(this)
    }

    override fun onGestureStarted(gesture: TwoFingerMoveGesture?) {
        if (gesture?.targetNode == null || !isEnabled || !transformableNode.isSelected) {
            return
        }
        // Starting from the current midpoint keeps the first update from jumping by the offset
        // left over from an earlier gesture.
        lastMidPosition.set(gesture.midPosition)
        gesture.setGestureEventListener(this)
    }

    override fun onUpdated(gesture: TwoFingerMoveGesture) {
        val camera = transformableNode.scene?.camera ?: return
        val delta = Vector3.subtract(gesture.midPosition, lastMidPosition)
        lastMidPosition.set(gesture.midPosition)
        val position = transformableNode.worldPosition
        val screenPoint = camera.worldToScreenPoint(position)
        val ray = camera.screenPointToRay(screenPoint.x + delta.x, screenPoint.y + delta.y)
        // For example, a node 5 units from the ray's origin lands 5 units along the new ray, so a
        // 10 px shift moves it across the view without changing that distance.
        transformableNode.worldPosition = ray.getPoint(Vector3.subtract(position, ray.origin).length())
    }

    override fun onFinished(gesture: TwoFingerMoveGesture) {
    }
}

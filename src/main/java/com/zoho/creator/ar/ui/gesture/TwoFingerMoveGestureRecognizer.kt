package com.zoho.creator.ar.ui.gesture

import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.ux.BaseGestureRecognizer
import com.google.ar.sceneform.ux.GesturePointersUtility

/**
 * Builds a candidate TwoFingerMoveGesture for each pairing of a newly down pointer with another
 * free pointer.
 */
class TwoFingerMoveGestureRecognizer(gesturePointersUtility: GesturePointersUtility?) : BaseGestureRecognizer<TwoFingerMoveGesture?>(gesturePointersUtility) {
    /**
     * Check if we should try to create any gestures. For TwoFingerMoveGestures we look for
     * ACTION_DOWN and ACTION_POINTER_DOWN events while at least two pointers are down.
     */
    override fun tryCreateGestures(hitTestResult: HitTestResult, motionEvent: MotionEvent) {
        // Need at least two pointers on the motion event.
        if (motionEvent.pointerCount < 2) {
            return
        }

        // Pair the pointer of this event with every other free pointer on the motion event.
        val eventPointerId = motionEvent.getPointerId(motionEvent.getActionIndex())
        // Only down events create gestures, and the new pointer is always the action pointer the
        // gesture records as its first.
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A retained pointer already belongs to a running gesture, so no pairs are made
                // for it.
                if (gesturePointersUtility.isPointerIdRetained(eventPointerId)) return
                // With three free pointers down, a new one yields two candidates; each is checked
                // separately and the first to move far enough retains its pair.
                for (i in 0..<motionEvent.pointerCount) {
                    val pointerId = motionEvent.getPointerId(i)
                    if (pointerId == eventPointerId || gesturePointersUtility.isPointerIdRetained(
                            pointerId
                        )
                    ) {
                        continue
                    }
                    // If there is another pointer then add it to the gesture.
                    gestures.add(
                        TwoFingerMoveGesture(
                            gesturePointersUtility, motionEvent, pointerId, hitTestResult.node
                        )
                    )
                }
            }
        }
    }
}

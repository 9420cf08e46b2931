/*
 * Tracks a pair of touch pointers and reports their midpoint on screen as they move together. Each
 * instance records where both pointers started, then canStart waits until the midpoint has moved
 * at least 15 units before the gesture starts. onStart retains both pointer ids through the shared
 * GesturePointersUtility so that other gestures skip them, and onFinish releases them. While the
 * gesture runs, updateGesture rewrites midPosition on each move and completes when either tracked
 * pointer lifts.
 */
package com.zoho.creator.ar.ui.gesture

import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseGesture
import com.google.ar.sceneform.ux.GesturePointersUtility

class TwoFingerMoveGesture : BaseGesture<TwoFingerMoveGesture> {
    override fun getSelf(): TwoFingerMoveGesture {
        return this
    }
    /**
     * Changed in place with set, so a caller holding this reference sees each new midpoint.
     */
    var midPosition: Vector3
        private set
    private val pointerId2: Int
    private val pointerId1: Int
    private val startPosition1: Vector3
    private val startPosition2: Vector3

    public constructor(gesturePointersUtility: GesturePointersUtility?, motionEvent: MotionEvent, pointerId2: Int, targetNode: Node?) : super(gesturePointersUtility) {
        // The pointer at the event's action index is the one that just went down; pointerId2 is
        // the partner chosen by the recognizer.
        pointerId1 = motionEvent.getPointerId(motionEvent.getActionIndex())
        this.startPosition1 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1)
        this.startPosition2 = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2)
        this.pointerId2 = pointerId2
        this.midPosition = Vector3()
        this.targetNode = targetNode
        // For example, pointers at (100,200) and (300,400) give a midpoint of (200,300).
        this.midPosition = Vector3.add(startPosition1, startPosition2).scaled(0.5f)
        debugLog("Created")
    }

    override fun canStart(hitTestResult: HitTestResult, motionEvent: MotionEvent): Boolean {
        // If another gesture has already claimed either pointer, this pair can never start, so it
        // cancels rather than waiting.
        if (gesturePointersUtility.isPointerIdRetained(pointerId1) || gesturePointersUtility.isPointerIdRetained(pointerId2)) {
            cancel()
            return false
        }

        val currentEventPointerId = motionEvent.getPointerId(motionEvent.getActionIndex())
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {
                cancel()
                return false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                // When an unrelated pointer lifts, the pending gesture stays alive; only losing
                // one of its own pointers cancels it.
                if (!isEventPointerIdMatch(currentEventPointerId)) {
                    return false
                }

                cancel()
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val newPosition: Vector3 = Vector3.add(
                    GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1),
                    GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2)
                ).scaled(0.5f)
                val moveVector =
                    Vector3.subtract(newPosition, midPosition)
                // For example, a midpoint moving from (200,300) to (209,312) has length 15 and
                // starts the gesture, while a move to (205,305) has length about 7.1 and keeps
                // waiting.
                if (moveVector.length() < 15.0f) {
                    return false
                }

                // Start once the midpoint of the two pointers has moved far enough.
                midPosition.set(newPosition)
                return true
            }
            else -> return false
        }
    }

    override fun onStart(hitTestResult: HitTestResult, motionEvent: MotionEvent) {
        debugLog("Started")
        gesturePointersUtility.retainPointerId(pointerId1)
        gesturePointersUtility.retainPointerId(pointerId2)
    }

    override fun updateGesture(hitTestResult: HitTestResult, motionEvent: MotionEvent): Boolean {
        val currentEventPointerId = motionEvent.getPointerId(motionEvent.getActionIndex())
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_CANCEL -> {
                cancel()
                return false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> if (isEventPointerIdMatch(currentEventPointerId)) {
                // Only a lift of a tracked pointer ends the gesture normally; lifts of other
                // pointers fall through to return false.
                complete()
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val newPosition: Vector3 = Vector3.add(
                    GesturePointersUtility.motionEventToPosition(motionEvent, pointerId1),
                    GesturePointersUtility.motionEventToPosition(motionEvent, pointerId2)
                ).scaled(0.5f)
                midPosition.set(newPosition)
                return true
            }
            else -> {}
        }
        return false
    }

    override fun onCancel() {
        debugLog("Cancelled")
    }

    override fun onFinish() {
        debugLog("Finished")
        // Releasing both ids lets later down events pair these pointers into new gestures.
        gesturePointersUtility.releasePointerId(pointerId1)
        gesturePointersUtility.releasePointerId(pointerId2)
    }

    private fun isEventPointerIdMatch(eventPointerId: Int): Boolean {
        return eventPointerId == pointerId1 || eventPointerId == pointerId2
    }

    companion object {
        // Logging is disabled.
        private fun debugLog(message: String) {
        }
    }
}

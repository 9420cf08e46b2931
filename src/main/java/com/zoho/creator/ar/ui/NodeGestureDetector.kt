/*
 * Bridges Sceneform node touches to Android's GestureDetector. The listener installed on the node
 * records each touch's hit result, feeds the event to the detector, and then passes it to the
 * optional touch listener. The detector's tap and long-press callbacks use the last recorded hit
 * result and call the attached node's own listeners. Only one node is attached at a time.
 */
package com.zoho.creator.ar.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node

/**
 * Finds taps and long presses in the touches of the node it is attached to and passes them to that
 * node's tap and long-press listeners; every touch also goes to the touch listener set here.
 */
class NodeGestureDetector(context: Context) {

    private var node: Node? = null
    private var touchListener: Node.OnTouchListener? = null
    private var lastHitTestResult: HitTestResult? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A missing hit result means no touch has come through the node yet, so the tap is not
            // reported.
            val hitTestResult = lastHitTestResult ?: return false
            node?.onTapListener?.onTap(hitTestResult, e)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val hitTestResult = lastHitTestResult ?: return
            node?.onLongPressListener?.onLongPress(hitTestResult, e)
        }
    })

    // The touch-down is always kept, so the rest of the gesture comes to the node.
    private val nodeTouchListener = Node.OnTouchListener { hitTestResult, motionEvent ->
        lastHitTestResult = hitTestResult
        gestureDetector.onTouchEvent(motionEvent)
        val handled = touchListener?.onTouch(hitTestResult, motionEvent) ?: false
        handled || motionEvent.actionMasked == MotionEvent.ACTION_DOWN
    }

    /** Null detaches from the current node. */
    fun attachTo(node: Node?) {
        // The old node's listener is cleared first, so that node stops feeding this detector.
        this.node?.setOnTouchListener(null)
        this.node = node
        node?.setOnTouchListener(nodeTouchListener)
    }

    fun setOnTouchListener(listener: Node.OnTouchListener?) {
        touchListener = listener
    }
}

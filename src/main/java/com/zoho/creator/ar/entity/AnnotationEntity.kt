/*
 * Ties one model annotation to its scene node, its owning model and the geometry and camera
 * positions where it was placed. Gesture callbacks for that annotation are passed on to the
 * registered listeners. Each listener is kept once, in registration order, and is called in that
 * order for clicks, long presses, and move start and end. Setting allowAnnotationMove stores the
 * flag and passes it straight to the node.
 */
package com.zoho.creator.ar.entity

import android.view.MotionEvent
import com.zoho.creator.ar.interfaces.AnnotationGestureListener
import com.zoho.creator.ar.interfaces.AnnotationHelper
import com.zoho.creator.ar.model.ModelAnnotaion
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ar.ui.annotation.AnnotationNode

/**
 * ModelEntity.onAnnotationMoved writes new values into geometryPosition and cameraPosition in
 * place, so anyone holding these Point3 objects sees the moved positions.
 */
class AnnotationEntity(
    val annotation: ModelAnnotaion,
    internal val node: AnnotationNode,
    val modelEntity: ModelEntity,
    annotationHelper: AnnotationHelper,
    val geometryPosition:Point3,
    val cameraPosition: Point3
) {
    fun getAnnotationScreenPosition():Pair<Float,Float>? {
        return node.getAnnotationScreenPosition()
    }
    private val gestureListeners by lazy {
        ArrayList<AnnotationGestureListener>();
    }

    fun registerGestureListener(gestureListener: AnnotationGestureListener){
        if(!gestureListeners.contains(gestureListener))
            gestureListeners.add(gestureListener);
    }

    internal fun onAnnotationClicked(motionEvent: MotionEvent):Boolean{
        var isClickHandled = false;
        // Every listener is called even after one has handled the click. The result is true if any
        // listener returned true.
        gestureListeners.forEach {
            val isHandled = it.onAnnotationClicked(this,motionEvent)
            if(isHandled || isClickHandled){
                isClickHandled = true
            }
        }
        return isClickHandled;
    }

    internal fun onAnnotationLongPressed(motionEvent: MotionEvent){
        gestureListeners.forEach {
            it.onAnnotationLongPressed(this,motionEvent);
        }
    }

    internal fun onAnnotationMoveStarted(){
        gestureListeners.forEach {
            it.onAnnotationMoveStarted(this);
        }
    }

    internal fun onAnnotationMoveEnded(){
        gestureListeners.forEach {
            it.onAnnotationMoveEnded(this);
        }
    }

    /**
     * The node is only told about the flag when it is assigned, so the node's starting state is
     * not set from this false default.
     */
    var allowAnnotationMove: Boolean = false
        set(allowMove) {
            field = allowMove
            node.setAnnotationMoveEnabled(allowMove);
        }
}

/*
 * Callbacks for touches on an annotation: a click, a long press, and the start and end of moving
 * it.
 */
package com.zoho.creator.ar.interfaces

import android.view.MotionEvent
import com.zoho.creator.ar.entity.AnnotationEntity

interface AnnotationGestureListener {
    /** True when the click was handled. */
    fun onAnnotationClicked(annotationEntity: AnnotationEntity, motionEvent: MotionEvent): Boolean

    /**
     * Unlike a click, a long press returns nothing, so it cannot report whether it was handled.
     */
    fun onAnnotationLongPressed(annotationEntity: AnnotationEntity, motionEvent: MotionEvent)

    fun onAnnotationMoveStarted(annotationEntity: AnnotationEntity)

    fun onAnnotationMoveEnded(annotationEntity: AnnotationEntity)
}

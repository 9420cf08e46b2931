package com.zoho.creator.ar.ui.annotation

import com.google.ar.sceneform.math.Vector3

/**
 * Callbacks arrive on the touch thread for start and end, and from the pick handler thread
 * indirectly through the position they report.
 */
interface AnnotationMoveListener {
    companion object

    // action: -1 when a move starts (long press), 0 while moving, 1 when the move ends
    fun onAnnotationMoveAction(action: Int, annotationNode: AnnotationNode, newPosition: Vector3)
}

/*
 * Touches on a loaded model. A click gives only the hit point, while a long press also gives a
 * camera position, matching the two points addAnnotationToModel takes.
 */
package com.zoho.creator.ar.interfaces

import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.model.Point3

interface ModelGestureListener {
    fun onModelClicked(modelEntity: ModelEntity, hitPosition: Point3)

    /** hitPosition is in the model's space; cameraPosition is where to view it from. */
    fun onModelLongPressed(modelEntity: ModelEntity, hitPosition: Point3, cameraPosition: Point3)
}

/*
 * Result of picking a point on the model under a touch, or of missing the model.
 */
package com.zoho.creator.ar.ui

import com.google.ar.sceneform.math.Vector3

internal interface TouchPointPickListener {
    /** modelTouchPoint is in world space. */
    fun onModelTouchPointPicked(modelTouchPoint: Vector3)

    fun onModelTouchPointUndetected()
}

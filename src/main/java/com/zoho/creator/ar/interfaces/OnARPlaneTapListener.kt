/*
 * Receives taps on detected AR planes, together with the scene a model can be loaded into.
 */
package com.zoho.creator.ar.interfaces

import com.google.ar.core.Anchor

interface OnARPlaneTapListener {
    /** anchor is new at the tapped point of a detected plane. */
    fun onARPlaneTap(anchor: Anchor, arSceneHelper: ARSceneHelper)
}

/*
 * A node whose only addition is an optional billboard behaviour, applied in onUpdate.
 */
package com.zoho.creator.ar.ui

import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node

/**
 * A node that can keep facing the camera: with look-at-camera on, it takes the camera's rotation
 * every frame, so flat content such as a label stays parallel to the screen.
 */
open class CustomNode : Node() {

    /**
     * Off by default, so a node keeps its own rotation until this is turned on.
     */
    private var isLookAtCamera = false

    fun setLookAtCamera(lookAtCamera: Boolean) {
        isLookAtCamera = lookAtCamera
    }

    override fun onUpdate(frameTime: FrameTime) {
        super.onUpdate(frameTime)
        if (isLookAtCamera) {
            // Skipped while the node is in no scene, because scene is null then.
            scene?.camera?.let {
                worldRotation = it.worldRotation
            }
        }
    }
}

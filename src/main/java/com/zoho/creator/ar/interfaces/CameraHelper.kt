/*
 * Lets an observer be told while the user moves this camera.
 */
package com.zoho.creator.ar.interfaces

/**
 * The camera of a scene viewed without AR.
 */
interface CameraHelper {
    fun registerCameraInteractionListener(cameraObserver: CameraObserver)
}

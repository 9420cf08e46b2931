/*
 * Receives camera interaction events from the CameraHelper it is registered with.
 */
package com.zoho.creator.ar.interfaces

interface CameraObserver {
    /** Called while the user turns, pans or zooms the camera. */
    fun onCameraBeingInteracted()
}

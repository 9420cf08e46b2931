/*
 * Contract between a ZML page and its AR viewer widgets. The page asks which input a viewer takes
 * and can start marker scans. It tells a viewer when another viewer opened the camera, and clears
 * viewers when the page goes away.
 */
package com.zoho.creator.ui.page.ar

import android.view.View

/**
 * An AR viewer widget of a ZML page, as the page that holds it sees it.
 */
interface ARViewerInterface {
    fun hasDirectInput(): Boolean

    fun hasMarkerInput(): Boolean

    fun startMarkerScan()

    /**
     * Another viewer of the page started the camera.
     */
    fun onARCameraStarted(originViewer: ARViewerInterface)

    fun getARContentView(): View?

    fun isBeingInteracted(): Boolean

    /**
     * The page is rebuilt or closed: the viewer lets go of its fragments.
     */
    fun onCleared()
}

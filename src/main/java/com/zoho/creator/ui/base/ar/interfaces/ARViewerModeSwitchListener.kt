/*
 * A pair of callbacks around one mode switch, both given the mode being switched to.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.ui.base.ar.model.ARViewerMode

/**
 * Told before and after the viewer switches between its 3D (object) and AR modes.
 */
interface ARViewerModeSwitchListener {

    fun onPreARViewerModeSelect(newMode: ARViewerMode)

    fun onARViewerModeSelected(newMode: ARViewerMode)
}

/*
 * Exposes only the tracking switch, so a controller can pause or resume marker tracking.
 */
package com.zoho.creator.ui.base.ar.interfaces

/**
 * The marker scan screen, as its controller sees it.
 */
interface ARMarkerScanHandler {

    fun setTrackingEnabled(enabled: Boolean)
}

/*
 * Distinguishes viewers that track markers from markerless ones.
 */
package com.zoho.creator.ui.base.ar.model

enum class ARViewerType {
    MARKERLESS,MARKER
}

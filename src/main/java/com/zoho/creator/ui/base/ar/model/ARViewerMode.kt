/*
 * Distinguishes the two viewer display modes, OBJECT and AR.
 */
package com.zoho.creator.ui.base.ar.model

enum class ARViewerMode {
    OBJECT,AR
}

package com.zoho.creator.ui.scanner.model

/**
 * Selects which camera the live scan opens first.
 */
enum class ScannerCameraFacing {

    CAMERA_FACING_BACK /**
     * Default camera face is back
     */,

    CAMERA_FACING_FRONT /**
     * Default camera face is front
     */
}

/*
 * Mutable settings for the orbit manipulator: view geometry, eye and target positions, speeds and
 * distance limits. CameraHandler replaces the speeds at creation and the geometry and limits on
 * each touch-down, while damping stays fixed.
 */
package com.zoho.creator.ar.ui.camera

import com.google.android.filament.utils.Float2
import com.google.android.filament.utils.Float3

class ManipulatorProperties {
    var fov: Float = 50.0f
    var viewportSize: Float2 = Float2(1440f, 2440f)
    var targetPosition: Float3 = Float3(0.0f, 0.0f, 2.0f)
    var eyePosition: Float3 = Float3(0.0f, 0.0f, -1.0f)
    var orbitSpeed: Float2 = Float2(0.01f, 0.01f)
    var zoomSpeed: Float = .01f
    var panSpeed: Float = 1.0f
    val dampingFactor: Float = 0.1f
    val isDampingEnabled = true
    var minDistance: Float = 1.0f
    var maxDistance: Float = Float.MAX_VALUE
}

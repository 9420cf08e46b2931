/*
 * Mutable state of an orbiting camera; all values start at zero, with the pivot at the origin.
 */
package com.zoho.creator.ar.ui.camera

import com.google.android.filament.utils.Float3

/**
 * A camera position around a pivot: theta is the angle about the vertical axis, phi the elevation
 * (both in radians), and distance the radius; a negative distance marks a camera flipped past the
 * pivot.
 */
class Orbit {
    var theta = 0f
    var phi = 0f
    var distance = 0f
    var pivot = Float3()
}

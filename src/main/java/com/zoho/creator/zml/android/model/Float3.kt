/*
 * A mutable x, y, z triple; each coordinate starts at zero.
 */
package com.zoho.creator.zml.android.model

/**
 * A point in 3D space.
 */
class Float3 {
    var x: Float = 0f
    var y: Float = 0f
    var z: Float = 0f
}

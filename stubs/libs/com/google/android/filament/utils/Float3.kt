// Stand-in for filament-utils' vector types (com.google.android.filament.utils), which no registry
// serves: Float2, Float3 and normalize.
package com.google.android.filament.utils

import kotlin.math.sqrt

data class Float2(var x: Float = 0f, var y: Float = 0f)

data class Float3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    constructor(v: Float3) : this(v.x, v.y, v.z)

    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        else -> throw IllegalArgumentException("index must be in 0..2")
    }

    operator fun set(index: Int, v: Float) {
        when (index) {
            0 -> x = v
            1 -> y = v
            2 -> z = v
            else -> throw IllegalArgumentException("index must be in 0..2")
        }
    }

    operator fun set(index1: Int, index2: Int, index3: Int, v: Float) {
        set(index1, v)
        set(index2, v)
        set(index3, v)
    }
}

/** A zero vector gives NaN components, as a division by its zero length does. */
fun normalize(v: Float3): Float3 {
    val length = sqrt(v.x * v.x + v.y * v.y + v.z * v.z)
    return Float3(v.x / length, v.y / length, v.z / length)
}

/*
 * A mutable point of three floats that can be built from a Sceneform Vector3.
 */
package com.zoho.creator.ar.model

import com.google.ar.sceneform.math.Vector3

/**
 * A position in a model's or the scene's space; the copy constructors take the values, not the
 * object.
 */
class Point3(var x: Float, var y: Float, var z: Float) {

    constructor(point: Point3) : this(point.x, point.y, point.z)

    constructor(vector: Vector3) : this(vector.x, vector.y, vector.z)

    /**
     * Copies the values, so later changes to point do not affect this one.
     */
    fun set(point: Point3) {
        set(point.x, point.y, point.z)
    }

    fun set(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }
}

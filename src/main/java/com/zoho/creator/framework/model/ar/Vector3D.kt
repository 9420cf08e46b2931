/*
 * A mutable three-float vector, parcelled as three consecutive floats x, y, z. Other Parcelables
 * embed it by calling writeToParcel and the parcel constructor directly, with no marker of their
 * own. The JvmName-renamed getters leave getX, getY and getZ as the Java getters.
 */
package com.zoho.creator.framework.model.ar

import android.os.Parcel
import android.os.Parcelable

/** A point or direction in a model's space. */
class Vector3D(@get:JvmName("xProp") var x: Float, @get:JvmName("yProp") var y: Float, @get:JvmName("zProp") var z: Float) : Parcelable {

    /**
     * Kotlin evaluates arguments left to right, so the three reads land in x, y and z in the order
     * they were written.
     */
    constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readFloat(), parcel.readFloat())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(z)
    }

    override fun describeContents(): Int {
        return 0
    }


    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun getZ(): Float {
        return z
    }

    companion object CREATOR : Parcelable.Creator<Vector3D> {
        override fun createFromParcel(parcel: Parcel): Vector3D {
            return Vector3D(parcel)
        }

        override fun newArray(size: Int): Array<Vector3D?> {
            return arrayOfNulls(size)
        }
    }
}

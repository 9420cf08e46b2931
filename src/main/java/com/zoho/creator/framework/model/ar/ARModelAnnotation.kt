/*
 * A Parcelable annotation. The no-argument constructor sets empty texts and zero vectors, and the
 * parcel constructor overwrites them in the order writeToParcel writes them: type name, title,
 * description, geometry position, camera position.
 */
package com.zoho.creator.framework.model.ar

import android.os.Parcel
import android.os.Parcelable

/** A note a user pins on a model: a point on the model and the camera position it was seen from. */
class ARModelAnnotation() : Parcelable {

    enum class Type {
        TAG
    }

    var type: Type = Type.TAG
    var title: String = ""
    var description: String = ""
    var geometryPosition: Vector3D = Vector3D(0f, 0f, 0f)
    var cameraPosition: Vector3D = Vector3D(0f, 0f, 0f)

    constructor(parcel: Parcel) : this() {
        // The type is sent by its enum name. A name that Type lacks makes valueOf throw
        // IllegalArgumentException, and a null name fails at the !! first.
        type = Type.valueOf(parcel.readString()!!)
        title = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        // Each Vector3D takes exactly three floats from the parcel, so these two reads must stay
        // in this order.
        geometryPosition = Vector3D(parcel)
        cameraPosition = Vector3D(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeString(title)
        parcel.writeString(description)
        geometryPosition.writeToParcel(parcel, flags)
        cameraPosition.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ARModelAnnotation> {
        override fun createFromParcel(parcel: Parcel): ARModelAnnotation {
            return ARModelAnnotation(parcel)
        }

        override fun newArray(size: Int): Array<ARModelAnnotation?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * A Parcelable, cloneable AR model. The parcel constructor reads values in exactly the order
 * writeToParcel writes them: the six constructor values, the marker keys as a string list, then
 * the camera position and the annotations, each after a presence byte. Markers travel only as
 * their file keys and are rebuilt as new Marker objects on reading. clone gives the copy its own
 * annotation list but shares everything else with the original.
 */
package com.zoho.creator.framework.model.ar

import android.os.Parcel
import android.os.Parcelable

/**
 * A 3D model of an AR set. The model file is fetched by modelFileKey (or from modelFileUrl), and
 * markers are the images that place the model in marker-based viewing.
 */
class ARModel(
    @get:JvmName("nameProp")
    val name: String,
    val id: String,
    @get:JvmName("modelFileKeyProp")
    val modelFileKey: String,
    val modelFileUrl: String?,
    val thumbnailFileKey: String,
    val isDefault: Boolean
) : Parcelable, Cloneable {

    class Marker(val fileKey: String)

    var markers: List<Marker>? = null
    @get:JvmName("cameraPositionProp")
    @set:JvmName("cameraPositionProp")
    var cameraPosition: Vector3D? = null
    var annotations: MutableList<ARModelAnnotation>? = null

    fun hasAnnotations(): Boolean {
        // False both when the list is null and when it is empty.
        return !annotations.isNullOrEmpty()
    }

    /** A copy whose annotation list can change without touching this model's. */
    public override fun clone(): ARModel {
        val copy = ARModel(name, id, modelFileKey, modelFileUrl, thumbnailFileKey, isDefault)
        // The markers list and the camera position are shared, not copied. Because Vector3D's
        // coordinates are vars, changing the copy's camera position changes the original's too.
        copy.markers = markers
        copy.cameraPosition = cameraPosition
        // The list is new, but it holds the same annotation objects, so editing an annotation's
        // fields shows up in both models.
        copy.annotations = annotations?.let { ArrayList(it) }
        return copy
    }

    /**
     * name, id and modelFileKey are read with !!, so a parcel holding null for any of them throws.
     * A null thumbnailFileKey becomes an empty string instead.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
        parcel.readString(), parcel.readString() ?: "", parcel.readByte().toInt() != 0
    ) {
        val markerKeys = parcel.createStringArrayList()
        markers = markerKeys?.map { Marker(it) }
        // A presence byte of 0 leaves cameraPosition null. Without the byte, the reader could not
        // tell an absent vector from three floats that follow.
        if (parcel.readByte().toInt() != 0) {
            cameraPosition = Vector3D(parcel)
        }
        if (parcel.readByte().toInt() != 0) {
            annotations = parcel.createTypedArrayList(ARModelAnnotation.CREATOR)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(modelFileKey)
        parcel.writeString(modelFileUrl)
        parcel.writeString(thumbnailFileKey)
        parcel.writeByte(if (isDefault) 1 else 0)
        // A null markers list is written as a null list, createStringArrayList then gives null,
        // and markers stays null after reading.
        parcel.writeStringList(markers?.map { it.fileKey })
        parcel.writeByte(if (cameraPosition != null) 1 else 0)
        cameraPosition?.writeToParcel(parcel, flags)
        parcel.writeByte(if (annotations != null) 1 else 0)
        annotations?.let { parcel.writeTypedList(it) }
    }

    override fun describeContents(): Int {
        return 0
    }


    fun getCameraPosition(): Vector3D? {
        return cameraPosition
    }

    fun setCameraPosition(cameraPosition: Vector3D?) {
        this.cameraPosition = cameraPosition
    }

    fun getModelFileKey(): String {
        return modelFileKey
    }

    fun getName(): String {
        return name
    }

    companion object CREATOR : Parcelable.Creator<ARModel> {
        override fun createFromParcel(parcel: Parcel): ARModel {
            return ARModel(parcel)
        }

        override fun newArray(size: Int): Array<ARModel?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Carries a camera field's capture settings between screens as a Parcelable. Booleans travel as
 * single bytes, and the parcel constructor must read the fields in exactly the order writeToParcel
 * writes them.
 */
package com.zoho.creator.ui.camera.utils

import android.os.Parcel
import android.os.Parcelable

class ImageFieldProperties() : Parcelable{
    var fieldId:String? = null
    var defaultCamera:Int = 0
    var isCameraSwitchEnabled:Boolean = false
    var isImageFromGalleryEnabled:Boolean = false
    var isTimerEnabled:Boolean = false
    /**
     * Defaults to 3 and can only be changed from inside the class, which happens only when it is
     * restored from a parcel.
     */
    var timerDuration:Int = 3
        private set
    var compDisplayName:String? = null
    var isOnLoadCall = false

    /**
     * timerDuration is read last because it is written last; adding a field means placing it at
     * the same position in both methods.
     */
    constructor(parcel: Parcel) : this() {
        fieldId = parcel.readString()
        defaultCamera = parcel.readInt()
        // Any nonzero byte reads as true.
        isCameraSwitchEnabled = parcel.readByte() != 0.toByte()
        isImageFromGalleryEnabled = parcel.readByte() != 0.toByte()
        isTimerEnabled = parcel.readByte() != 0.toByte()
        compDisplayName = parcel.readString()
        isOnLoadCall = parcel.readByte() !=0.toByte()
        timerDuration = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fieldId)
        parcel.writeInt(defaultCamera)
        parcel.writeByte(if (isCameraSwitchEnabled) 1 else 0)
        parcel.writeByte(if (isImageFromGalleryEnabled) 1 else 0)
        parcel.writeByte(if (isTimerEnabled) 1 else 0)
        parcel.writeString(compDisplayName)
        parcel.writeByte(if (isOnLoadCall) 1 else 0)
        parcel.writeInt(timerDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageFieldProperties> {
        override fun createFromParcel(parcel: Parcel): ImageFieldProperties {
            return ImageFieldProperties(parcel)
        }

        override fun newArray(size: Int): Array<ImageFieldProperties?> {
            return arrayOfNulls(size)
        }
    }

}

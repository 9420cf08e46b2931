/*
 * Wraps a single recording duration so it can be passed to the video recorder as a Parcelable
 * extra. When no duration is given, it is -1.
 */
package com.zoho.creator.ui.camera.utils

import android.os.Parcel
import android.os.Parcelable

data class VideoFieldProperties(var recordDuration:Int = -1) : Parcelable {
    /**
     * The parcel holds only this one int, read back in the same order it is written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(recordDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoFieldProperties> {
        override fun createFromParcel(parcel: Parcel): VideoFieldProperties {
            return VideoFieldProperties(parcel)
        }

        override fun newArray(size: Int): Array<VideoFieldProperties?> {
            return arrayOfNulls(size)
        }
    }
}

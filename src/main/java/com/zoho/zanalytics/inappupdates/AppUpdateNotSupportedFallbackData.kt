/*
 * Carries the version the device can't install and the SDK level it needs, as built by
 * AppUpdateAlert from latestversion and minsdk, and can travel through a Bundle as a Parcelable.
 */
package com.zoho.zanalytics.inappupdates

import android.os.Parcel
import android.os.Parcelable

/**
 * A newer version exists but needs a newer Android than this device runs.
 */
class AppUpdateNotSupportedFallbackData(
    val latestVersion: String,
    val minSdkVersion: Int
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(latestVersion)
        dest.writeInt(minSdkVersion)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AppUpdateNotSupportedFallbackData> {
        /**
         * Reads in write order: the version string, null becoming empty, then the SDK level.
         */
        override fun createFromParcel(source: Parcel) =
            AppUpdateNotSupportedFallbackData(source.readString().orEmpty(), source.readInt())

        override fun newArray(size: Int): Array<AppUpdateNotSupportedFallbackData?> = arrayOfNulls(size)
    }
}

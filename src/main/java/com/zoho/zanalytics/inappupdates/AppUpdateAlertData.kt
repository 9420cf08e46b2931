/*
 * Holds one update offer read from the service's in-app update entry and carries it through a
 * Bundle as a Parcelable, so AppUpdateAlert can keep it when its activity is recreated. from turns
 * the JSON into the object, and writeToParcel and createFromParcel must keep the same field order.
 */
package com.zoho.zanalytics.inappupdates

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A newer version the user can install: its name, what changed, where to get it and whether the
 * app may go on without it.
 */
class AppUpdateAlertData(
    val latestVersion: String,
    val releaseNotes: String,
    val storeUrl: String,
    val isForced: Boolean
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(latestVersion)
        dest.writeString(releaseNotes)
        dest.writeString(storeUrl)
        // Sent as an int, 1 for forced, because the reader compares it with 1.
        dest.writeInt(if (isForced) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR, as Android's Parcelable contract requires of the creator field.
     */
    companion object CREATOR : Parcelable.Creator<AppUpdateAlertData> {
        /**
         * Reads the fields in the order writeToParcel wrote them, and null strings become empty.
         */
        override fun createFromParcel(source: Parcel) = AppUpdateAlertData(
            source.readString().orEmpty(), source.readString().orEmpty(), source.readString().orEmpty(), source.readInt() == 1
        )

        override fun newArray(size: Int): Array<AppUpdateAlertData?> = arrayOfNulls(size)

        /**
         * Reads the service's app update entry: latestversion, releasenotes, storeurl and option
         * ("force" for an update the app can't be used without).
         */
        internal fun from(json: JSONObject) = AppUpdateAlertData(
            json.getString("latestversion"),
            json.optString("releasenotes"),
            json.optString("storeurl"),
            json.optString("option") == "force"
        )
    }
}

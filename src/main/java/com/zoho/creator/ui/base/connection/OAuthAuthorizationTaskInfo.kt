/*
 * Wraps an OAuth connection authorization task with a window title so both travel between Android
 * components as one Parcelable. Fields are written and read back in the same order: the task, then
 * the title.
 */
package com.zoho.creator.ui.base.connection

import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask

class OAuthAuthorizationTaskInfo(val task: OAuthConnectionAuthorizationTask, val windowTitle: String): Parcelable {
    /**
     * A missing task fails here with a null-pointer error, while a null title becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(OAuthConnectionAuthorizationTask::class.java.classLoader)!!,
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(task, 0)
        parcel.writeString(windowTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OAuthAuthorizationTaskInfo> {
        override fun createFromParcel(parcel: Parcel): OAuthAuthorizationTaskInfo {
            return OAuthAuthorizationTaskInfo(parcel)
        }

        override fun newArray(size: Int): Array<OAuthAuthorizationTaskInfo?> {
            return arrayOfNulls(size)
        }
    }
}

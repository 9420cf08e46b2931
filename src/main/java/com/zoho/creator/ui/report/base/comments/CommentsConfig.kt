/*
 * Parcelable holder for an optional comment id, written by hand so that a null id survives
 * parceling.
 */
package com.zoho.creator.ui.report.base.comments

import android.os.Parcel
import android.os.Parcelable

data class CommentsConfig(val commentId: Long? = null) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommentsConfig> = object : Parcelable.Creator<CommentsConfig> {
            override fun createFromParcel(parcel: Parcel): CommentsConfig {
                // Reads the presence flag first: 0 means no id was written, any other value means
                // a long follows; this order must mirror writeToParcel.
                val commentId: Long? = if (0 == parcel.readInt()) null else parcel.readLong()
                return CommentsConfig(commentId)
            }

            override fun newArray(size: Int): Array<CommentsConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (commentId == null) {
            // A flag int comes before the id, so null and every real id value stay distinct after
            // a round trip.
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(commentId)
        }
    }
}

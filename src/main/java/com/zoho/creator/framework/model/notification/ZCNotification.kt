/*
 * Represents one notification and makes it Parcelable. writeToParcel and Creator.createFromParcel
 * must handle the same fields in the same order: title, message, reference id, category name,
 * timestamp, action type, read flag, environment name, then the optional notifier. Only isRead can
 * change after construction.
 */
package com.zoho.creator.framework.model.notification

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.zoho.creator.framework.model.ZCEnvironment

class ZCNotification constructor(val title:CharSequence?,val message:CharSequence?,val rfId:String,val category:ZCNotificationCategory,val timeStamp:Long,val actionType:Int,var isRead:Boolean,val environment:ZCEnvironment,val notifiedBy:Long?) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = Creator()
        class Creator:Parcelable.Creator<ZCNotification> {
            // Enums are rebuilt through valueOf, so an unknown name throws, and a null string
            // fails the !! check.
            override fun createFromParcel(source: Parcel): ZCNotification = ZCNotification(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),source.readString()!!,ZCNotificationCategory.valueOf(source.readString()!!),source.readLong(),source.readInt(),if(source.readInt() == 0) false else true,ZCEnvironment.valueOf(source.readString()!!),if(source.readInt()==0) null else source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<ZCNotification>(size)
        }

    }
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        TextUtils.writeToParcel(this.title,dest,flags)
        TextUtils.writeToParcel(this.message,dest,flags)
        dest.writeString(this.rfId)
        dest.writeString(this.category.name)
        dest.writeLong(this.timeStamp)
        dest.writeInt(this.actionType)
        dest.writeInt(if(this.isRead) 1 else 0)
        dest.writeString(this.environment.name)
        // Parcel has no nullable long, so a 0/1 marker comes before the value: null writes only 0,
        // while 42 writes 1 then 42.
        if(this.notifiedBy == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(this.notifiedBy)
        }
    }
}

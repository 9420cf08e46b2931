/*
 * Carries a push notification's text, reference id and category, and can wrap a full
 * ZCNotification, as a Parcelable. The wrapped notification follows a 0/1 presence marker. It is
 * written and read by ZCNotification's own writeToParcel and Creator, so its field layout sits
 * nested inside this one.
 */
package com.zoho.creator.framework.model.notification

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

class ZCPushNotification constructor(val title:CharSequence?,val message:CharSequence?,val rfId:String,val category:ZCNotificationCategory,val notification:ZCNotification?):Parcelable{

    companion object{
        @JvmField
        val CREATOR = Creator()
        class Creator:Parcelable.Creator<ZCPushNotification> {
            // Reads in the same order that writeToParcel writes. A marker of 0 yields null and
            // reads nothing further.
            override fun createFromParcel(source: Parcel): ZCPushNotification = ZCPushNotification(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),source.readString()!!,ZCNotificationCategory.valueOf(source.readString()!!),if(source.readInt() == 0) null else ZCNotification.CREATOR.createFromParcel(source))
            override fun newArray(size: Int) = arrayOfNulls<ZCPushNotification>(size)
        }

    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        TextUtils.writeToParcel(this.title,dest,flags)
        TextUtils.writeToParcel(this.message,dest,flags)
        dest.writeString(this.rfId)
        dest.writeString(this.category.name)
        if(this.notification == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.notification!!.writeToParcel(dest,flags)
        }
    }
}

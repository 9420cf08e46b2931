/*
 * Names one existing authorization, either an account or a connection as its Type says, parcelled
 * as name, id, then the type's ordinal.
 */
package com.zoho.creator.framework.model.connection

import android.os.Parcel
import android.os.Parcelable

class ZCConnectionAuthorizationData(val name: String, val id: String, val type: Type) : Parcelable {
  /**
   * A null string is read back as an empty string, and the int indexes Type.values().
   */
  constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "", Type.values()[parcel.readInt()])
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeString(id)
    parcel.writeInt(type.ordinal)
  }

  override fun describeContents(): Int = 0

  enum class Type {
    ACCOUNT, CONNECTION
  }

  companion object CREATOR : Parcelable.Creator<ZCConnectionAuthorizationData> {
    override fun createFromParcel(parcel: Parcel): ZCConnectionAuthorizationData = ZCConnectionAuthorizationData(parcel)
    override fun newArray(size: Int): Array<ZCConnectionAuthorizationData?> = arrayOfNulls(size)
  }
}

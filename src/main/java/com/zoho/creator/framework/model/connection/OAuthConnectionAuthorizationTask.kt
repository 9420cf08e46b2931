/*
 * Carries an OAuth authorization URL and how its result is to be handled, packed into a Parcel as
 * the URL string followed by the handling type's ordinal.
 */
package com.zoho.creator.framework.model.connection

import android.os.Parcelable

import com.zoho.creator.framework.model.workflow.Task

class OAuthConnectionAuthorizationTask(val url: String, val handlingType: HandlingType) : Task, Parcelable {
  /**
   * Reads in the order writeToParcel writes; the int indexes HandlingType.values(), so reordering
   * the enum constants changes what already parcelled data decodes to.
   */
  constructor(parcel: android.os.Parcel) : this(parcel.readString()?:"",HandlingType.values()[ parcel.readInt()])


  override fun writeToParcel(parcel: android.os.Parcel, parcelFlags: Int) {
    parcel.writeString(url)
    parcel.writeInt(handlingType.ordinal)
  }
  override fun describeContents(): Int = 0


  enum class HandlingType {
    TYPE_INTERCEPTION, TYPE_POST_MESSAGE
  }

  companion object CREATOR : android.os.Parcelable.Creator<OAuthConnectionAuthorizationTask> {

    override fun createFromParcel(parcel: android.os.Parcel): OAuthConnectionAuthorizationTask {
      return OAuthConnectionAuthorizationTask(parcel)
    }

    override fun newArray(size: Int): Array<OAuthConnectionAuthorizationTask?> {
      return arrayOfNulls(size)
    }
  }

}

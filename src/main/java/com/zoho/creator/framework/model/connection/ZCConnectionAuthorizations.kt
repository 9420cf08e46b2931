/*
 * Groups two optional lists of authorization entries and parcels them as typed lists,
 * authorizations first.
 */
package com.zoho.creator.framework.model.connection

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class ZCConnectionAuthorizations() : Parcelable {
  constructor(parcel: Parcel) : this() {
    // Reads in writeToParcel's order; a list written as null comes back null.
    authorizations = parcel.createTypedArrayList(ZCConnectionAuthorizationData);
    connections = parcel.createTypedArrayList(ZCConnectionAuthorizationData)
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeTypedList(authorizations);
    parcel.writeTypedList(connections);
  }

  var authorizations: ArrayList<ZCConnectionAuthorizationData>? = null
  var connections: ArrayList<ZCConnectionAuthorizationData>? = null
  /**
   * True if either list has an item: null with an empty list gives false, while an empty list with
   * a one-item list gives true.
   */
  fun isExistingAuthorizationsAvailable() = !(authorizations == null || authorizations?.isEmpty()!!) || !(connections == null || connections?.isEmpty()!!)

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ZCConnectionAuthorizations> {
    override fun createFromParcel(parcel: Parcel): ZCConnectionAuthorizations = ZCConnectionAuthorizations(parcel)
    override fun newArray(size: Int): Array<ZCConnectionAuthorizations?> = arrayOfNulls(size)
  }


}

/*
 * Describes a connection to an outside service: a link name, type and environment flag fixed at
 * construction, plus mutable service details, authorization state and a component list whose fetch
 * state is tracked. It crosses Android component boundaries as a Parcelable, so the parcel
 * constructor must read exactly the sequence writeToParcel writes.
 */
package com.zoho.creator.framework.model.connection

import android.os.Parcel
import android.os.Parcelable

import com.zoho.creator.framework.utils.ZCDataFetchState

import java.util.ArrayList

class ZCConnection(val connectionLinkName: String,
                   val type: Int,
                   val isWorkspaceHasEnvironment: Boolean) : Parcelable {
  var isConnected: Boolean = false
  var serviceLinkName: String = ""
  var serviceDisplayName: String = ""
  var serviceLogoUrl: String = ""
  var isAuthorizationAllowed: Boolean = true
  var authorizationNotAllowedReason: String? = null
  var components: ArrayList<String>? = null
  /**
   * Parcelled as its ordinal, so reordering ZCDataFetchState constants would change how stored
   * values decode.
   */
  var componentsDataFetchState: ZCDataFetchState = ZCDataFetchState.NOT_FETCHED
  var isEnvironmentBased: Boolean = false

  /**
   * Reads the fields in the order writeToParcel writes them.
   */
  constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt(), parcel.readByte().toInt() != 0) {
    isConnected = parcel.readByte().toInt() != 0
    serviceLinkName = parcel.readString() ?: ""
    serviceDisplayName = parcel.readString() ?: ""
    serviceLogoUrl = parcel.readString() ?: ""
    isAuthorizationAllowed = parcel.readByte().toInt() != 0
    authorizationNotAllowedReason = parcel.readString()
    // A null components list is written as a marker and comes back null, not as an empty list.
    components = parcel.createStringArrayList()
    componentsDataFetchState = ZCDataFetchState.values()[parcel.readInt()]
    isEnvironmentBased = parcel.readByte().toInt() != 0
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<ZCConnection> = object : Parcelable.Creator<ZCConnection> {
      override fun createFromParcel(parcel: Parcel): ZCConnection = ZCConnection(parcel)
      override fun newArray(size: Int): Array<ZCConnection?> = arrayOfNulls(size)
    }

    // Only the two OAuth types are kept as they are; any other type maps to the "none" type
    fun getConnectionType(connectionType: Int) = if (connectionType == CONNECTION_PSEUDO_TYPE_OAUTH_1 || connectionType == CONNECTION_PSEUDO_TYPE_OAUTH_2) connectionType else CONNECTION_PSEUDO_TYPE_OAUTH_NONE;
    /**
     * Example: getConnectionType(2) returns 2, while getConnectionType(0) or getConnectionType(5)
     * returns CONNECTION_PSEUDO_TYPE_OAUTH_NONE, which is 3.
     */
    const val CONNECTION_PSEUDO_TYPE_OAUTH_1 = 1
    const val CONNECTION_PSEUDO_TYPE_OAUTH_2 = 2
    const val CONNECTION_PSEUDO_TYPE_OAUTH_NONE = 3
  }

  /**
   * Booleans go out as one byte, 1 or 0, and the parcel constructor maps any nonzero byte back to
   * true; a new field must be added at the same position here and in the constructor.
   */
  override fun writeToParcel(parcel: android.os.Parcel, parcelFlags: Int) {
    parcel.writeString(connectionLinkName)
    parcel.writeInt(type)
    parcel.writeByte(if (isWorkspaceHasEnvironment) 1 else 0)
    parcel.writeByte(if (isConnected) 1 else 0)
    parcel.writeString(serviceLinkName)
    parcel.writeString(serviceDisplayName)
    parcel.writeString(serviceLogoUrl)
    parcel.writeByte(if (isAuthorizationAllowed) 1 else 0)
    parcel.writeString(authorizationNotAllowedReason)
    parcel.writeStringList(components)
    parcel.writeInt(componentsDataFetchState.ordinal)
    parcel.writeByte(if (isEnvironmentBased) 1 else 0)
  }
  override fun describeContents(): Int = 0
}

/*
 * Is a pivot report component that adds a URL string to the base report's parcel data.
 * writeToParcel writes the base fields and then urlString. The parcel constructor reads them in
 * that same order, so the two must stay aligned. CREATOR rebuilds instances through the parcel
 * constructor.
 */
package com.zoho.creator.framework.model.components.report

import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType

class ZCPivotReport : ZCBaseReport, Parcelable {

    /**
     * Stays empty until it is set, and a null read from a parcel also becomes empty.
     */
    var urlString = ""

    override fun describeContents(): Int {
        return super.describeContents()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The base fields must be written first, because super(parcel) reads them before
        // urlString.
        super.writeToParcel(parcel,flags)
        parcel.writeString(urlString)

    }

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String,
                componentId: Int) : super(zcApp, type, componentName, componentLinkName, componentId)

    constructor(parcel: Parcel) : super(parcel) {
        urlString = parcel.readString() ?: ""
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ZCComponent> = object : Parcelable.Creator<ZCComponent> {
            override fun createFromParcel(parcel: Parcel): ZCComponent {
                return ZCPivotReport(parcel)
            }

            override fun newArray(size: Int): Array<ZCComponent?> {
                // Returns an array of the requested size with every slot null.
                return arrayOfNulls(size)
            }
        }

    }
}

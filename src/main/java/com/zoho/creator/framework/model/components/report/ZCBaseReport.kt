package com.zoho.creator.framework.model.components.report

import android.os.Parcel
import android.os.Parcelable

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType

/**
 * viewType mirrors the component type passed to the constructor and is written last when
 * parcelling.
 */
abstract class ZCBaseReport : ZCComponent, Parcelable {

    var viewType = ZCComponentType.UNKNOWN
        private set

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, index: Int) : super(zcApp, type, componentName, componentLinkName, index) {
        this.viewType = type
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, index: Int, extra: String) : super(zcApp, type, componentName, componentLinkName, index, extra) {
        this.viewType = type
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parent's fields are written first; any reader must consume them in the same order
        // before reading viewType.
        super.writeToParcel(dest, flags)
        dest.writeString(viewType.typeConstant)
    }


    companion object {

        @JvmField val CREATOR: Parcelable.Creator<ZCComponent> = object : Parcelable.Creator<ZCComponent> {
            override fun createFromParcel(source: Parcel): ZCComponent {
                // Rebuilds a plain ZCComponent, not a subclass, and the trailing viewType string
                // is not read back here.
                return ZCComponent(source)
            }

            override fun newArray(size: Int): Array<ZCComponent?> {
                return arrayOfNulls(size)
            }
        }
    }
}

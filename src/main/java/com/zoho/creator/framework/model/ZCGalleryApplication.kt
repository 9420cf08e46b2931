/*
 * Carries a gallery app listing between Android components by extending ZCApplication with display
 * texts, an image name and a list of AppInfo entries, and flattening it into a Parcel.
 * writeToParcel lets the superclass write its part first, then appends four strings and the typed
 * AppInfo list. The Parcel constructor reads them back in that same order, so both sides must
 * change together. Each AppInfo is written and rebuilt inside the list through its own CREATOR.
 */
package com.zoho.creator.framework.model

import android.os.Parcel
import android.os.Parcelable

class ZCGalleryApplication : ZCApplication, Parcelable {

    var appImageName: String? = null
    var shortDescription: String? = null
    var longDescription: String? = null
    var appTagLine: String? = null
    /**
     * Not written by writeToParcel, so an instance rebuilt through CREATOR has this null.
     */
    var galleryAppCategories: List<String>? = null
    var infoList: List<AppInfo>? = null

    /**
     * Builds a listing from owner, name and installation link, passing a fixed false and null as
     * the superclass's remaining arguments.
     */
    constructor(appOwner: String, appName: String, installationLink: String) : super(appOwner, appName, installationLink, false, null)
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : super(parcel) {
        this.appImageName = parcel.readString()
        this.shortDescription = parcel.readString()
        this.longDescription = parcel.readString()
        this.appTagLine = parcel.readString()
        // A fresh mutable list is needed because readTypedList fills the list it is given; the
        // cast is what the suppressed warning covers.
        infoList = mutableListOf()
        parcel.readTypedList<AppInfo>(infoList as MutableList<AppInfo>, AppInfo.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel,flags)
        parcel.writeString(appImageName)
        parcel.writeString(shortDescription)
        parcel.writeString(longDescription)
        parcel.writeString(appTagLine)
        parcel.writeTypedList(infoList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ZCGalleryApplication> {
        override fun createFromParcel(parcel: Parcel): ZCGalleryApplication {
            return ZCGalleryApplication(parcel)
        }

        override fun newArray(size: Int): Array<ZCGalleryApplication?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One entry with an icon name, title and description. The setters are private, so values come
     * only from the two constructors, and the Parcel form is the three strings in declaration
     * order.
     */
    class AppInfo : Parcelable {
        var iconName: String? = null
            private set
        var title: String? = null
            private set
        var description: String? = null
            private set

        constructor(iconName : String, title : String, description : String){
            this.iconName = iconName
            this.title = title
            this.description = description
        }

        constructor(parcel: Parcel) {
            iconName = parcel.readString()
            title = parcel.readString()
            description = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(iconName)
            parcel.writeString(title)
            parcel.writeString(description)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AppInfo> {
            override fun createFromParcel(parcel: Parcel): AppInfo {
                return AppInfo(parcel)
            }

            override fun newArray(size: Int): Array<AppInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}

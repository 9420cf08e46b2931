package com.zoho.creator.ui.scanner.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Hold the scanner properties of the barcode scanner
 * This class holds the required extra information of the scanner
 * Like [fieldId],[fieldDisplayName],[scannerMode],[toolTipMessage]
 * @see ScanMode
 */
class ScannerProperties() : Parcelable {
    /**
     * If true then the scanner will to an onload call in  fragment launched
     * Default false
     */
    var isOnLoadCall = false

    /**
     * Field id of the scanner
     * Holds the field id to display the information for the user
     * Default empty string
     */
    var fieldId = ""

    /**
     * Field display name of field
     * Holds the display name to show on the scanner screen
     * Default empty string
     */
    var fieldDisplayName = ""

    /**
     * Flag to disable the camera switching
     * If Disabled then camera switch option is removed
     * Default disabled
     */
    var isCameraSwitchingAllowed = false

    /**
     * Flag to disable the photo selecting option
     * If Disabled then photo selection options are remvoved
     * Default disabled
     */
    var isImageFromGalleryAllowed = false

    /**
     * Scanner Mode of the scanner
     *
     * @see ScanMode
     */
    var scannerMode = ScanMode.ALL_FORMAT_MODE

    /**
     * Tooltip message to show the right Hand side corner
     * default empty
     */
    var toolTipMessage = ""

    /**
     * Default camera to open, in live scan mode
     */
    var defaultCameraFacing = ScannerCameraFacing.CAMERA_FACING_BACK


    /**
     * Fields must be read in exactly the order writeToParcel writes them; any reorder shifts every
     * later value.
     */
    constructor(parcel: Parcel) : this() {
        isOnLoadCall = parcel.readByte() != 0.toByte()
        // readString returns null for a null entry; toString turns that into the text "null"
        // instead of failing.
        fieldId = parcel.readString().toString()
        fieldDisplayName = parcel.readString().toString()
        isCameraSwitchingAllowed = parcel.readByte() != 0.toByte()
        isImageFromGalleryAllowed = parcel.readByte() != 0.toByte()
        toolTipMessage = parcel.readString().toString()
        // valueOf throws IllegalArgumentException if the stored name matches no constant, so
        // renaming a constant breaks parcels written before the rename.
        scannerMode = ScanMode.valueOf(parcel.readString().toString())
        defaultCameraFacing =
            ScannerCameraFacing.valueOf(parcel.readString().toString())
    }


    /**
     * Booleans go out as one byte each, 1 for true and 0 for false; enums go out by name, not
     * ordinal.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isOnLoadCall) 1 else 0)
        parcel.writeString(fieldId)
        parcel.writeString(fieldDisplayName)
        parcel.writeByte(if (isCameraSwitchingAllowed) 1 else 0)
        parcel.writeByte(if (isImageFromGalleryAllowed) 1 else 0)
        parcel.writeString(toolTipMessage)
        parcel.writeString(scannerMode.name)
        parcel.writeString(defaultCameraFacing.name)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScannerProperties> {
        override fun createFromParcel(parcel: Parcel): ScannerProperties {
            return ScannerProperties(parcel)
        }

        /**
         * Slots start as null; the framework fills them.
         */
        override fun newArray(size: Int): Array<ScannerProperties?> {
            return arrayOfNulls(size)
        }
    }

}

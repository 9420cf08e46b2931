/*
 * Base for report components. It adds a view type, a known record count, grid, cache and
 * notification flags, and a map of related datablock reports to ZCComponent. It stores viewType in
 * a parcel after the parent's fields, and the parcel constructor reads them back in the same
 * order. The explicit getter and setter functions sit beside the properties, and the JvmName
 * renames keep the JVM signatures from clashing.
 */
package com.zoho.creator.framework.model.components.report

import android.os.Parcel
import android.os.Parcelable

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType

abstract class ZCBaseReport : ZCComponent, Parcelable {

    /**
     * Always equals the type given to a constructor, or the type read back from a parcel.
     */
    var viewType = ZCComponentType.UNKNOWN
        private set

    /** The number of records the report has on the server; -1 until it is known. */
    @get:JvmName("totalNoOfRecordsProp")
    @set:JvmName("totalNoOfRecordsProp")
    var totalNoOfRecords = -1
    var isGridView = false
    @get:JvmName("isCachedReportProp")
    var isCachedReport = false

    /** Set when the report is opened from a notification about the record selectedNotificationRecId. */
    var isNotificationView = false
        private set
    var selectedNotificationRecId: String? = null
        private set

    /** Reports of related records shown in blocks of this report's records, by "viewId_recordId". */
    @get:JvmName("relatedDatablocksViewMapProp")
    val relatedDatablocksViewMap: HashMap<String, ZCReport> = HashMap()

    /**
     * A second report under the same key replaces the first.
     */
    fun addViewIntoRelatedDatablocksViewMap(key: String, report: ZCReport) {
        relatedDatablocksViewMap[key] = report
    }

    fun setNotificationView(isNotificationView: Boolean) {
        this.isNotificationView = isNotificationView
    }

    fun setSelectedNotificationRecId(recordId: String?) {
        selectedNotificationRecId = recordId
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, index: Int) : super(zcApp, type, componentName, componentLinkName, index) {
        this.viewType = type
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, index: Int, extra: String) : super(zcApp, type, componentName, componentLinkName, index, extra) {
        this.viewType = type
    }

    /** Reads the parent's fields, then viewType, as writeToParcel writes them. */
    constructor(parcel: Parcel) : super(parcel) {
        // Must read in the same order writeToParcel writes. A null string here throws, because of
        // the !! operator.
        this.viewType = ZCComponentType.getComponentType(parcel.readString()!!)
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written as typeConstant so that getComponentType can turn it back into the same constant
        // on read.
        dest.writeString(viewType.typeConstant)
    }



    /**
     * The property getter is renamed to isCachedReportProp, so this function can keep the plain
     * JVM name.
     */
    fun isCachedReport(): Boolean {
        return isCachedReport
    }

    fun getRelatedDatablocksViewMap(): HashMap<String, ZCReport> {
        return relatedDatablocksViewMap
    }

    fun getTotalNoOfRecords(): Int {
        return totalNoOfRecords
    }

    fun setTotalNoOfRecords(totalNoOfRecords: Int) {
        this.totalNoOfRecords = totalNoOfRecords
    }

    companion object {

        /**
         * Both methods create or size arrays of ZCComponent. createFromParcel delegates to
         * ZCComponent's parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<ZCComponent> = object : Parcelable.Creator<ZCComponent> {
            override fun createFromParcel(source: Parcel): ZCComponent {
                return ZCComponent(source)
            }

            override fun newArray(size: Int): Array<ZCComponent?> {
                return arrayOfNulls(size)
            }
        }
    }
}

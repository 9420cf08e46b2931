/*
 * Models one component of an application, such as a form, report or page, as a Parcelable that
 * carries its names, offline-storage flags, icon data, open-URL rules and per-type settings.
 * Instances are built from an application object, from an owner and link name, or from a Parcel,
 * and the parcel constructor must read fields in exactly the order writeToParcel writes them.
 * Per-type settings travel as a small JSON string: componentSpecificPropertiesJSON builds it and
 * the companion's setComponentSpecificPropertiesFromJSON reads the same keys back onto a
 * component. Companion helpers sort a ZCComponentType into page, list-report, non-list-report and
 * supported groups.
 */
package com.zoho.creator.framework.model.components

import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.utils.ZCOfflineUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

open class ZCComponent : Parcelable {
    var addRecordTitle: String = ""

    var editRecordTitle: String = ""

    var calendarType: Int = 2
        private set

    // Modes 3 and 4 use the edit title, every other mode the add title
    fun getCustomTitle(modType: Int = 1): String {
        // For example, with modType 3 and an empty editRecordTitle the component name is returned;
        // with the default modType 1 and addRecordTitle "New Order", "New Order" is returned.
        return if (modType != 3 && modType != 4) {
            if (addRecordTitle.isEmpty()) {
                componentName
            } else {
                addRecordTitle
            }
        } else {
            if (editRecordTitle.isEmpty()) {
                componentName
            } else {
                editRecordTitle
            }
        }
    }

    var iconType: Int = 1
        private set

    /**
     * The Prop JVM names keep the generated getters from clashing with the explicit
     * getComponentName and similar functions further down, which would otherwise have the same JVM
     * signature.
     */
    @get:JvmName("componentNameProp")
    var componentName: String = ""
        private set

    @get:JvmName("componentLinkNameProp")
    var componentLinkName: String = ""
        private set

    var componentLastModifiedTime: Long = -1

    /**
     * Kept only so it can be parceled; nothing shown here reads it otherwise.
     */
    private var sequenceNumber: Int = -1

    /**
     * Computed once, on first access, from the app link name, component link name and uuid, e.g.
     * "inventory-orders-<uuid>". The parcel constructor restores uuid before anything reads this,
     * so the ID stays the same after parceling.
     */
    @get:JvmName("uniqueIDProp")
    val uniqueID: String by lazy {
        "${zcApp.appLinkName}-$componentLinkName-$uuid"
    }

    @get:JvmName("shouldStoredInOfflineProp")
    @set:JvmName("shouldStoredInOfflineProp")
    var shouldStoredInOffline: Boolean = false

    /**
     * Starts as a fresh random UUID per instance; only the parcel constructor replaces it, with
     * the value that was written.
     */
    @get:JvmName("uuidProp")
    var uuid: String = UUID.randomUUID().toString()
        private set

    val zcApp: ZCApplication

    /**
     * Alias of zcApp whose getter gets its own JVM name so it does not collide with getZCApp().
     */
    val zCApp: ZCApplication
        @JvmName("zCAppProp") get() = zcApp

    @get:JvmName("typeProp")
    var type: ZCComponentType? = null

    /**
     * Reads fields in the same order writeToParcel writes them, including the notification flag
     * read twice, to stay aligned with the writer. Fields not written there, such as queryString,
     * the record titles and map settings, come back at their defaults.
     */
    constructor(`in`: Parcel) {
        zcApp = `in`.readParcelable(ZCApplication::class.java.classLoader)!!
        // The type is stored as its typeConstant string and looked up again here.
        type = ZCComponentType.getComponentType(`in`.readString()!!)
        componentName = `in`.readString() ?: ""
        componentLinkName = `in`.readString() ?: ""
        sequenceNumber = `in`.readInt()
        serviceType = `in`.readInt()
        isNotificationEnabled = `in`.readByte().toInt() != 0
        componentID = `in`.readString() ?: "-1"
        isNotificationEnabled = `in`.readByte().toInt() != 0
        componentLastModifiedTime = `in`.readLong()
        shouldStoredInOffline = `in`.readByte().toInt() != 0
        offlineFormLinkName = `in`.readString()
        uuid = `in`.readString() ?: ""
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType?, componentName: String, componentLinkName: String, sequenceNumber: Int) {
        this.zcApp = zcApp
        this.type = type
        this.componentName = componentName
        this.componentLinkName = componentLinkName
        this.sequenceNumber = sequenceNumber
        serviceType = 0
    }

    /**
     * Builds its own ZCApplication from the owner and link name, passing the link name for two of
     * the arguments.
     */
    constructor(appOwner: String, appLinkName: String, type: ZCComponentType?, componentName: String, componentLinkName: String, sequenceNumber: Int) {
        this.zcApp = ZCApplication(appOwner, appLinkName, appLinkName, false, null)
        this.type = type
        this.componentName = componentName
        this.componentLinkName = componentLinkName
        this.sequenceNumber = sequenceNumber
        serviceType = 0
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType?, componentName: String, componentLinkName: String, sequenceNumber: Int, queryString: String?) : this(zcApp, type, componentName, componentLinkName, sequenceNumber) {
        this.queryString = queryString
    }

    fun getZCApp(): ZCApplication {
        return zcApp
    }

    @get:JvmName("queryStringProp")
    var queryString: String? = null

    @get:JvmName("isStoredInOfflineProp")
    var isStoredInOffline: Boolean = false

    /**
     * Only the setter gets a custom JVM name, so Java's setOfflineStoredTableName resolves to the
     * explicit function further down.
     */
    @set:JvmName("offlineStoredTableNameProp")
    var offlineStoredTableName: String? = ""
    @get:JvmName("componentIDProp")
    @set:JvmName("componentIDProp")
    var componentID: String = "-1"

    @get:JvmName("offlineEntriesCountProp")
    var offlineEntriesCount: Int = 0
        private set

    open var isNotificationEnabled: Boolean = false
        set(value) {
            field = value
        }

    /**
     * @return the appLinkName
     */
    @get:JvmName("appLinkNameProp")
    val appLinkName: String
        get() = zcApp.appLinkName!!

    /**
     * @return the appOwner
     */
    @get:JvmName("appOwnerProp")
    val appOwner: String
        get() = zcApp.appOwner!!

    /**
     * Prints the link name, app link name and notification flag joined by " --- ".
     */
    override fun toString(): String {
        return "$componentLinkName --- ${zcApp.appLinkName} --- ${isNotificationEnabled}"
    }

    var isComponentHidden: Boolean = false
        get() = field

    var syncStatus: Int = 0
    var lastSyncedTime: Date? = null
    var offlineSetupType: Int = 0
    private var serviceType: Int = -1

    var zcHtmlTag: ZCHtmlTag? = null
        get() = field

    var isInlineComponent: Boolean = false

    var isNeedToIncludeQueryAlways: Boolean = false

    var offlineFormLinkName: String? = null

    fun isPageComponent(): Boolean {
        return ZCComponent.isPageComponent(type)
    }

    /**
     * Recomputed through ZCOfflineUtil on every read; no value is cached on this object.
     */
    val cachedTableName: String?
        get() = ZCOfflineUtil.getSavedViewTableNameForCache(this)

    var unicodeValueForIcon: String? = null
        private set

    var iconClassName: String? = null
        set(value) {
            // Hyphens become underscores, e.g. "icon-home" is stored as "icon_home"; null stays
            // null.
            field = value?.replace("-", "_")
        }

    var defaultDate: Date? = null
    /**
     * Keeps the raw date text so componentSpecificPropertiesJSON can write back exactly what was
     * received, even if it did not parse.
     */
    private var defaultDateAsString: String? = null

    var isCustomLocation: Boolean = false

    open var mapRadius: String = "100"

    open var latitude: Double = 0.0

    open var longitude: Double = 0.0

    var distanceUnit: Int = 1

    var openUrlList: MutableList<ZCOpenUrl> = ArrayList()
        private set

    var formZCNextUrl: String? = ""
        set(value) {
            // A null assignment is stored as an empty string, so reads never return null.
            field = value ?: ""
        }

    var isInternalComponent: Boolean = false
        private set

    var isFetchForLoadMore: Boolean = false

    fun setStateLessForm(isStateLessForm: Boolean) {}

    /**
     * Replaces the whole list, then adds each URL through addOpenUrl so the one-per-group rule
     * applies among the given URLs too; a null list leaves the list empty.
     */
    fun addOpenUrlList(urlList: List<ZCOpenUrl>?) {
        openUrlList = ArrayList()
        urlList?.let {
            val size = it.size
            for (i in 0..size-1) {
                addOpenUrl(urlList[i])
            }
        }
    }

    /**
     * Keeps at most one URL of the same-or-parent window group and one of the new-or-popup group.
     * The first existing entry of the incoming URL's group is removed before the new one is
     * appended. Example: [SAME, NEW] plus PARENT gives [NEW, PARENT]. URLs of any other window
     * type are simply appended.
     */
    fun addOpenUrl(openUrl: ZCOpenUrl) {
        if (openUrl.openUrlWindowType === ZCOpenUrl.WindowType.SAME_WINDOW || openUrl.openUrlWindowType === ZCOpenUrl.WindowType.PARENT_WINDOW) {
            for (i in openUrlList.indices) {
                if (openUrlList[i].openUrlWindowType === ZCOpenUrl.WindowType.SAME_WINDOW || openUrlList[i].openUrlWindowType === ZCOpenUrl.WindowType.PARENT_WINDOW) {
                    // Breaking straight after removeAt ends the loop before the shifted indices
                    // are reused.
                    openUrlList.removeAt(i)
                    break
                }
            }
        } else if (openUrl.openUrlWindowType === ZCOpenUrl.WindowType.NEW_WINDOW || openUrl.openUrlWindowType === ZCOpenUrl.WindowType.POPUP_WINDOW) {
            for (i in openUrlList.indices) {
                if (openUrlList[i].openUrlWindowType === ZCOpenUrl.WindowType.NEW_WINDOW || openUrlList[i].openUrlWindowType === ZCOpenUrl.WindowType.POPUP_WINDOW) {
                    openUrlList.removeAt(i)
                    break;
                }
            }
        }
        openUrlList.add(openUrl)
    }

    val componentSpecificPropertiesJSON: String?
        get() {
            // Stays null unless a type branch or the icon class adds something, in which case the
            // getter returns null.
            var jsonObject: JSONObject? = null
            try {
                if (type == ZCComponentType.CALENDAR || type == ZCComponentType.TIMELINE) {
                    jsonObject = JSONObject()
                    // For CALENDAR or TIMELINE an object is returned even when no date text was
                    // set, since org.json's put with a null value stores no key.
                    jsonObject.put("DefaultDate", defaultDateAsString)
                } else if (type == ZCComponentType.MAP) {
                    jsonObject = JSONObject()
                    jsonObject.put("isCustLoc", isCustomLocation)
                    // Latitude and longitude go out as one comma-joined string, e.g. 12.5 and 80.0
                    // become "12.5,80.0", the form the companion parser splits again.
                    jsonObject.put("LatLong", latitude.toString() + "," + longitude.toString())
                    jsonObject.put("Radius", mapRadius)
                    jsonObject.put("Unit", distanceUnit)
                } else if (type == ZCComponentType.FORM && addRecordTitle.isNotEmpty()) {
                    jsonObject = JSONObject()
                    jsonObject.put("formAddRecTitle", addRecordTitle)
                }
                // The icon class is added for every type, creating the object if no type branch
                // did.
                if (iconClassName != null && iconClassName!!.isNotEmpty()) {
                    if (jsonObject == null) {
                        jsonObject = JSONObject()
                    }
                    jsonObject.put("IconClassName", iconClassName)
                }

                if (jsonObject != null) {
                    return jsonObject.toString()
                }
            } catch (e: JSONException) {
                return null
            }
            return null
        }

    /**
     * Same set of types as the companion isListReportComponent, checked on this instance's own
     * type.
     */
    val isListReportComponent: Boolean
        get() = (type == ZCComponentType.REPORT || type == ZCComponentType.SPREADSHEET || type == ZCComponentType.GRID || type == ZCComponentType.SUMMARY || type == ZCComponentType.RECORD_SUMMARY)

    val isReportComponent: Boolean
        get() = ZCComponent.isReportComponent(type)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here is the wire format read back by the Parcel constructor; adding, removing or
     * reordering a write requires the same change there. type must be non-null, because of the
     * double-bang on it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(zcApp, 0)
        dest.writeString(type!!.typeConstant)
        dest.writeString(componentName)
        dest.writeString(componentLinkName)
        dest.writeInt(sequenceNumber)
        dest.writeInt(serviceType)
        dest.writeByte(if (isNotificationEnabled) 1.toByte() else 0.toByte())
        dest.writeString(componentID)
        dest.writeByte(if (isNotificationEnabled) 1.toByte() else 0.toByte())
        dest.writeLong(componentLastModifiedTime)
        dest.writeByte(if (shouldStoredInOffline) 1.toByte() else 0.toByte())
        dest.writeString(offlineFormLinkName)
        dest.writeString(uuid)

    }

    fun increaseOfflineEntriesCount() {
        offlineEntriesCount += 1
    }

    fun setIconUnicodeValue(iconValue: String?, iconType1: Int) {
        // A value longer than one character is treated as a hex code point: for example "f007"
        // becomes the character reference "&#xf007", which Html.fromHtml turns into text. Null,
        // empty or single-character values are stored unchanged.
        this.unicodeValueForIcon = if (iconValue != null && iconValue.isNotEmpty() && iconValue.length != 1) {
            Html.fromHtml("&#x$iconValue").toString()
        } else {
            iconValue
        }
        // The icon type is set whatever the icon value was.
        iconType = iconType1
    }

    /**
     * The raw text is always stored first. The parsed Date changes only when the text is non-null
     * and matches yyyy-MM-dd; otherwise the earlier Date stays.
     */
    fun setDefaultDate(defaultDate: String?) {
        defaultDateAsString = defaultDate
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        try {
            if (defaultDate != null) {
                this.defaultDate = simpleDateFormat.parse(defaultDate)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }


    fun getAppLinkName(): String {
        return appLinkName
    }

    fun getAppOwner(): String {
        return appOwner
    }

    fun getComponentLinkName(): String {
        return componentLinkName
    }

    fun getComponentName(): String {
        return componentName
    }

    fun getComponentID(): String {
        return componentID
    }

    fun setComponentID(componentID: String) {
        this.componentID = componentID
    }

    fun getType(): ZCComponentType? {
        return type
    }

    fun getQueryString(): String? {
        return queryString
    }

    fun getUuid(): String {
        return uuid
    }

    fun getUniqueID(): String {
        return uniqueID
    }

    fun getOfflineEntriesCount(): Int {
        return offlineEntriesCount
    }

    fun getShouldStoredInOffline(): Boolean {
        return shouldStoredInOffline
    }

    fun setShouldStoredInOffline(shouldStoredInOffline: Boolean) {
        this.shouldStoredInOffline = shouldStoredInOffline
    }

    fun isStoredInOffline(): Boolean {
        return isStoredInOffline
    }

    fun setOfflineStoredTableName(offlineStoredTableName: String?) {
        this.offlineStoredTableName = offlineStoredTableName
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZCComponent> = object : Parcelable.Creator<ZCComponent> {
            override fun createFromParcel(parcel: Parcel): ZCComponent {
                return ZCComponent(parcel)
            }

            override fun newArray(size: Int): Array<ZCComponent?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns true for forms, pages, ZML pages, the approval lists and every type that
         * isReportComponent accepts; any other type returns false.
         */
        fun isCompTypeSupported(type: ZCComponentType): Boolean {
            when(type) {
                ZCComponentType.FORM, ZCComponentType.REPORT, ZCComponentType.CALENDAR,
                ZCComponentType.PAGE, ZCComponentType.SUMMARY, ZCComponentType.GRID, ZCComponentType.SPREADSHEET,
                ZCComponentType.PIVOT_TABLE, ZCComponentType.PIVOT_CHART, ZCComponentType.RECORD_SUMMARY, ZCComponentType.MAP,
                ZCComponentType.KANBAN, ZCComponentType.TIMELINE, ZCComponentType.ZML_PAGE,
                ZCComponentType.APPROVALS_COMPLETED, ZCComponentType.APPROVALS_PENDING -> return true
                else -> return false
            }
        }

        /**
         * A null component, or one with a null type, counts as neither a non-list report nor a
         * list report.
         */
        fun isNonListReportComponent(component: ZCComponent?): Boolean {
            val type = component?.type
            return (type == ZCComponentType.PIVOT_CHART || type == ZCComponentType.PIVOT_TABLE || type == ZCComponentType.CALENDAR || type == ZCComponentType.TIMELINE || type == ZCComponentType.MAP || type == ZCComponentType.KANBAN)
        }

        fun isListReportComponent(component: ZCComponent?): Boolean {
            val type = component?.type
            return (type == ZCComponentType.REPORT || type == ZCComponentType.SPREADSHEET || type == ZCComponentType.GRID || type == ZCComponentType.SUMMARY || type == ZCComponentType.RECORD_SUMMARY)
        }

        fun isPageComponent(component: ZCComponent?): Boolean {
            return isPageComponent(component?.type)
        }

        fun isPageComponent(type: ZCComponentType?): Boolean {
            return if (type != null) {
                type === ZCComponentType.PAGE || type === ZCComponentType.ZML_PAGE
            } else false
        }

        /**
         * Covers both list reports and the non-list kinds such as calendar, pivot, map, kanban and
         * timeline; forms and pages return false.
         */
        fun isReportComponent(type: ZCComponentType?): Boolean {
            when (type) {
                ZCComponentType.REPORT, ZCComponentType.CALENDAR, ZCComponentType.SUMMARY, ZCComponentType.GRID,
                ZCComponentType.SPREADSHEET, ZCComponentType.PIVOT_TABLE, ZCComponentType.PIVOT_CHART,
                ZCComponentType.RECORD_SUMMARY, ZCComponentType.MAP, ZCComponentType.KANBAN, ZCComponentType.TIMELINE -> return true
                else -> {
                    return false
                }
            }
        }

        /**
         * Reads back the keys written by componentSpecificPropertiesJSON. A malformed response is
         * only logged, and any fields set before the failing key keep their new values.
         */
        fun setComponentSpecificPropertiesFromJSON(component: ZCComponent, response: String) {
            try {
                val responseJSON = JSONObject(response)
                if (responseJSON.has("IconClassName")) {
                    // The icon class is applied for every component type, before the type-specific
                    // keys.
                    component.iconClassName = responseJSON.getString("IconClassName")
                }
                if (component.type == ZCComponentType.MAP) {
                    if (responseJSON.has("isCustLoc")) {
                        component.isCustomLocation = responseJSON.getBoolean("isCustLoc")
                    }
                    if (responseJSON.has("Radius")) {
                        component.mapRadius = responseJSON.getString("Radius")
                    }
                    if (responseJSON.has("Unit")) {
                        component.distanceUnit = responseJSON.getInt("Unit")
                    }
                    if (responseJSON.has("LatLong")) {
                        val latLngString = responseJSON.getString("LatLong")
                        // Trailing empty pieces are dropped, so "12.5,80.0," still yields two
                        // parts. Coordinates change only when exactly two parts remain.
                        val latLng = latLngString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (latLng.size == 2) {
                            val latitude = java.lang.Double.parseDouble(latLng[0])
                            val longitude = java.lang.Double.parseDouble(latLng[1])
                            component.latitude = latitude
                            component.longitude = longitude
                        }
                    }

                } else if (component.type == ZCComponentType.CALENDAR || component.type == ZCComponentType.TIMELINE) {
                    if (responseJSON.has("DefaultDate")) {
                        component.setDefaultDate(responseJSON.getString("DefaultDate"))
                    }
                } else if (component.type == ZCComponentType.FORM) {
                    // For forms an absent key resets addRecordTitle to an empty string instead of
                    // keeping the old title.
                    component.addRecordTitle = responseJSON.optString("formAddRecTitle", "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}

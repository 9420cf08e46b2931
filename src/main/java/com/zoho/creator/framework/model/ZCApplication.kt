/*
 * Holds one application's metadata and carries it between Android components through the
 * Parcelable contract, with CREATOR calling the parcel constructor. That constructor and
 * writeToParcel must read and write the same fields in the same order and with the same types.
 * Several results depend on currentEnvironment: caching and offline support report false unless it
 * is PRODUCTION. isEnvironmentAvailable limits requests according to defaultEnvironment. The icon
 * colour helpers fall back to PresetThemeColors or a fixed code when no explicit colour is set.
 */
package com.zoho.creator.framework.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.model.components.ZCComponent
import java.util.Date
import java.util.EnumMap

open class ZCApplication : Parcelable {
    /**
     * The getters get JVM names ending in Prop so their signatures don't clash with the explicit
     * getX functions further down, which keep the plain Java-style names.
     */
    @get:JvmName("appOwnerProp")
    var appOwner: String? = null
        internal set

    // The value is not retained.
    fun setProductionApplicationId(productionApplicationId: String) {
    }

    // The value is not retained.
    fun setApplicationDomain(domain: Int) {
    }

    // The value is not retained.
    fun setCreatedWorkspaceName(workspaceName: String?) {
    }

    var createdBy: String? = null
    @get:JvmName("dateFormatProp")
    var dateFormat: String? = ""

    var timeZone: String? = ""

    private var isPrivate: Boolean = true
    var logoPreference: Int = 1
    @get:JvmName("workspaceIdProp")
    var workspaceId: String? = null
    var appIconType: Int = 3
    var appIconText: String? = ""

    @get:JvmName("applicationIDProp")
    var applicationID: String = "-1"
    var appCategory: Int = 1

    var themeConfig: ZCAppThemeConfig? = null

    @get:JvmName("themeColorProp")
    @set:JvmName("themeColorProp")
    var themeColor: Int = 1
    @get:JvmName("sectionListLayoutTypeProp")
    var sectionListLayoutType: Int = 1
    /**
     * The stored value is always true, so the result is true exactly when currentEnvironment is
     * PRODUCTION.
     */
    val isCachingAllowed: Boolean = true
        get(
        ) {
            if (currentEnvironment != ZCEnvironment.PRODUCTION) return false
            return field
        }

    var defaultEnvironment: ZCEnvironment = ZCEnvironment.PRODUCTION

    @get:JvmName("currentEnvironmentProp")
    @set:JvmName("currentEnvironmentProp")
    var currentEnvironment: ZCEnvironment = ZCEnvironment.PRODUCTION
    var productionAppLinkName: String? = null
    var appLinkNameWithEnvironment: String? = null
        internal set

    /**
     * Starts empty for every instance and is never written to the parcel, so an unparceled copy
     * has no demo users.
     */
    val envdemoUsersListMap: EnumMap<ZCEnvironment, MutableList<ZCDemoUser>> =
        EnumMap<ZCEnvironment, MutableList<ZCDemoUser>>(ZCEnvironment::class.java)

    @get:JvmName("appNameProp")
    var appName: String? = null
    @get:JvmName("appLinkNameProp")
    var appLinkName: String? = null
        internal set

    var currentDemoUser: ZCDemoUserIdNamePair? = null
    var appIconBgColor: String? = null
    var appIconForegroundColor: String? = null
    var isSandboxApp: Boolean = false
    var appSharedGroupName: String? = null
    var isAppOwner: Boolean = false
    var installationTaskId: String? = null
    var isAdmin: Boolean = false
    var errorMessage: String? = null
    private var offlineSupported: Boolean = false

    // Offline support is only reported for the production environment.
    var isOfflineSupported: Boolean
        get(
        ) {
            if (currentEnvironment != ZCEnvironment.PRODUCTION) return false
            return offlineSupported
        }
        set(value) {
            offlineSupported = value
        }

    var translation: ZCTranslation? = null
    /**
     * Stays null until addOfflineComponent runs. The private setter leaves that method as the only
     * way to fill the list from outside. The list is not parceled.
     */
    var offlineComponentList: MutableList<ZCComponent>? = null
        private set

    var listOfEnvironments: MutableList<ZCEnvironment>? = null

    var isConnectionReferenced: Boolean = false

    fun isEnvironmentAvailable(
        requestedEnvironment: ZCEnvironment
    ): Boolean {
        // A default of DEVELOPMENT allows only DEVELOPMENT, STAGE allows DEVELOPMENT and STAGE,
        // and PRODUCTION allows all three. For example, a default of STAGE with PRODUCTION
        // requested returns false.
        when (defaultEnvironment) {
            ZCEnvironment.DEVELOPMENT -> {
                if (requestedEnvironment != ZCEnvironment.DEVELOPMENT) {
                    return false
                }
            }
            ZCEnvironment.STAGE -> {
                if (requestedEnvironment != ZCEnvironment.DEVELOPMENT && requestedEnvironment != ZCEnvironment.STAGE) {
                    return false
                }
            }
            else -> {

            }
        }
        return true
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on either side must
     * be mirrored on the other. Fields that are not read, such as workspaceId, createdBy,
     * themeConfig, isAdmin and the demo-user data, keep their declared defaults.
     */
    constructor(parcel: Parcel) {
        appOwner = parcel.readString()
        appName = parcel.readString()
        appLinkName = parcel.readString()
        dateFormat = parcel.readString()
        timeZone = parcel.readString()
        isPrivate = parcel.readByte() != 0.toByte()
        // A null createdTime was written as 0, so it comes back as Date(0) rather than null.
        createdTime = Date(parcel.readLong())
        themeColor = parcel.readInt()
        // A null string falls back to the same "-1" the field starts with.
        applicationID = parcel.readString() ?: "-1"
        appCategory = parcel.readInt()
        appIconType = parcel.readInt()
        appIconText = parcel.readString()
        appIconBgColor = parcel.readString()
        appIconForegroundColor = parcel.readString()
        logoPreference = parcel.readInt()
        appSharedGroupName = parcel.readString()
        installationTaskId = parcel.readString()
        sectionListLayoutType = parcel.readInt()
        // Goes through the setter, which stores the raw flag even when the restored environment is
        // not production.
        isOfflineSupported = parcel.readByte() != 0.toByte()
        translation = parcel.readParcelable(ZCTranslation::class.java.classLoader)
        // The constructor always starts a new list and adds only what the array holds, so a null
        // list on the writing side comes back empty rather than null.
        listOfEnvironments = arrayListOf()
        parcel.createIntArray()?.forEach {
            // Environments travel as ordinals, so reordering the ZCEnvironment constants changes
            // what existing parcels decode to. An ordinal outside the enum throws
            // ArrayIndexOutOfBoundsException.
            listOfEnvironments?.add(ZCEnvironment.values()[it])
        }
        defaultEnvironment = ZCEnvironment.values()[parcel.readInt()]
        currentEnvironment = ZCEnvironment.values()[parcel.readInt()]
        isConnectionReferenced = parcel.readByte() != 0.toByte()
    }

    var createdTime: Date? = null
        private set

    /**
     * Sets only these identity fields; every other property keeps its declared default.
     */
    constructor(appOwner: String?, appName: String?, appLinkName: String?, isPrivate: Boolean, createdTime: Date?) {
        this.appOwner = appOwner
        this.appName = appName
        this.appLinkName = appLinkName
        this.isPrivate = isPrivate
        this.createdTime = createdTime
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        // This is the only place isPrivate shows up outside the class, since that field has no
        // public accessor.
        return "$appName : $appLinkName : $appOwner : $createdTime : $isPrivate"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appOwner)
        parcel.writeString(appName)
        parcel.writeString(appLinkName)
        parcel.writeString(dateFormat)
        parcel.writeString(timeZone)
        parcel.writeByte(if (isPrivate) 1.toByte() else 0.toByte())
        if (createdTime != null) {
            parcel.writeLong(createdTime!!.time)
        } else {
            parcel.writeLong(0)
        }
        parcel.writeInt(themeColor)
        parcel.writeString(applicationID)
        parcel.writeInt(appCategory)
        parcel.writeInt(appIconType)
        parcel.writeString(appIconText)
        parcel.writeString(appIconBgColor)
        parcel.writeString(appIconForegroundColor)
        parcel.writeInt(logoPreference)
        parcel.writeString(appSharedGroupName)
        parcel.writeString(installationTaskId)
        parcel.writeInt(sectionListLayoutType)
        // Writes the stored flag rather than the getter value, which is false outside production,
        // so the flag survives a round trip.
        parcel.writeByte(if (offlineSupported) 1.toByte() else 0.toByte())
        parcel.writeParcelable(translation, 0)
        // When listOfEnvironments is null, run still passes null on to writeIntArray.
        listOfEnvironments?.map { it.ordinal }?.toIntArray().run {
            parcel.writeIntArray(this)
        }
        parcel.writeInt(defaultEnvironment.ordinal)
        parcel.writeInt(currentEnvironment.ordinal)
        parcel.writeByte(if (isConnectionReferenced) 1.toByte() else 0.toByte())
    }

    fun addOfflineComponent(componentToAdd: ZCComponent) {
        if (offlineComponentList == null) {
            offlineComponentList = arrayListOf()
        }
        offlineComponentList?.add(componentToAdd)
    }

    fun requireAppIconBackgroundColor(context: Context): String {
        // Uses the preset colour for themeColor under the current night mode. For example,
        // themeColor 3 in dark mode gives "#AE6361".
        return appIconBgColor ?: PresetThemeColors.getColorCodeForTheme(context, themeColor)
    }

    fun requireAppIconForegroundColor(): String {
        return appIconForegroundColor ?: "#FFFFFF"
    }


    fun getAppLinkName(): String? {
        return appLinkName
    }

    fun getAppOwner(): String? {
        return appOwner
    }

    fun getThemeColor(): Int {
        return themeColor
    }

    fun setThemeColor(themeColor: Int) {
        this.themeColor = themeColor
    }

    fun getCurrentEnvironment(): ZCEnvironment {
        return currentEnvironment
    }

    fun setCurrentEnvironment(currentEnvironment: ZCEnvironment) {
        this.currentEnvironment = currentEnvironment
    }

    fun getApplicationID(): String {
        return applicationID
    }

    fun getWorkspaceId(): String? {
        return workspaceId
    }

    fun getAppName(): String? {
        return appName
    }

    fun getDateFormat(): String? {
        return dateFormat
    }

    fun getSectionListLayoutType(): Int {
        return sectionListLayoutType
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by name when it
         * recreates the object from a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ZCApplication> = object : Parcelable.Creator<ZCApplication> {
            override fun createFromParcel(parcel: Parcel): ZCApplication {
                return ZCApplication(parcel)
            }

            override fun newArray(size: Int): Array<ZCApplication?> {
                return arrayOfNulls(size)
            }
        }
    }
}

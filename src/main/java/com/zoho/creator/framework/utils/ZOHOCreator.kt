package com.zoho.creator.framework.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zoho.creator.framework.dagger.AppComponent
import com.zoho.creator.framework.dagger.DaggerAppComponent
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.interfaces.impl.SDKBuildConfigurationImpl
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.page.ZCHtmlView
import com.zoho.creator.framework.model.components.report.ZCReport
import java.io.IOException
import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle

object ZOHOCreator {

    var serviceName = "ZohoCreator"
    @get:JvmName("getZCPortal")
    @set:JvmName("setZCPortal")
    var zcPortal: ZCPortal? = null
    @get:JvmName("getZCOAuthHelper")
    @set:JvmName("setOAuthHelper")
    var zcoAuthHelper: ZCOauthHelper? = null
    internal var crmURL = "crm.zoho.com"
        private set
    internal var contactsURL = "contacts.zoho.com"
        private set
    internal var previewEngineUrl = "previewengine.zoho.com"
        private set
    internal val creatorExportURL = "creatorexport.zoho.com"
    internal val mapsAPIURL = "mapsapi.zoho.com"
    var isBookingsService = false
    var isBookingsServiceApi = false
        get() {
            // The stored flag counts only on the non-V2 API; under V2 this always reads false.
            return field && !isV2API
        }
    @JvmStatic
    var appOwner: String? = null
    @JvmStatic
    var appLinkName: String? = null
    @JvmStatic
    var appDisplayName: String? = null
    @JvmStatic
    @set:JvmName("setPortalId")
    var portalID: Long = 0
    var scope = "creatorapi"
    val isRoomDbFlowEnabled = true

    var userAgentString = "ZohoCreator/"
        private set

    var zcDeviceInfo = ""
        private set
    val isTabletUser: Boolean
        get() = deviceType == 3

    var buildConfiguration : BuildConfiguration = SDKBuildConfigurationImpl()
    var deviceType = 2
        private set
    @JvmStatic
    var deviceLocale = Locale("en")
    /**
     * Changing the application clears the current component, which in turn clears the form, report
     * and HTML view, so no stale selection survives a switch.
     */
    var currentApplication: ZCApplication? = null
        set(app) {
            field = app
            currentComponent = null
        }
    var currentComponent: ZCComponent? = null
        set(value) {
            field = value
            currentForm = null
            currentView = null
            currentHtmlView = null
        }
    var currentForm: ZCForm? = null
    var currentHtmlView: ZCHtmlView? = null
        set

    var currentSectionList: List<ZCSection>? = null
    /**
     * Switching reports drops any pending bulk-edit record selection.
     */
    var currentView: ZCReport? = null
        set(zcView) {
            field = zcView
            ZOHOCreatorReportUtil.currentBulkEditRecords = null
        }

    var isUISDK: Boolean = false
    var appThemeColor = 1
    var defaultAccountsDomain = "accounts.zoho.com"
    var defaultCreatorDomain = "creator.zoho.com"
    var portalDomain = "creator.zoho.com"
    @JvmStatic
    var portalUrl: String? = ""
    @JvmStatic
    var portalSharedBy: String? = ""
    @JvmStatic
    var portalAppLinkName: String? = ""
    @JvmStatic
    var portalAppDisplayName: String? = ""
    val portalDownMsg = " "
    @JvmStatic
    val resourceString = ResourceBundle.getBundle("ResourceString", Locale.getDefault())
    var messageString = ""
    @set:JvmName("setRecordsDBHelper")
    var recordDBHelper: ZCRecordsDBHelper? = null
    var mobileInterface: MobileInterface? = null
    var isCreatorPlatform: Boolean = false
    private var isCodeSignedApp: String ?= null

    @set:JvmName("setIsAppMemoryNotCleared")
    var isAppMemoryNotCleared = false

    val isAppStaticObjectsCleared: Boolean
        get() = !isAppMemoryNotCleared

    val filesDir: String
        get() = getProperty("FILES_DIR_PATH") ?: "/"

    private val props = Properties()

    var oAuthImplementationEnabled = false
    internal var applicationPackageName : String? = null
        private set

    /**
     * The portal counts as down only when a portal ID is set and the last message equals the
     * single-space sentinel.
     */
    @JvmStatic
    internal val isPortalDown: Boolean
        get() = if (portalID != 0L) {
            messageString == portalDownMsg
        } else false

    var accessedComponents : Boolean ?= false

    @JvmStatic
    var prefix = "https"

    var lastAccessedZCAPI : ZCAPI = ZCAPI(null, null, null, null, null, null)
        internal set

    internal var creatorServiceNameInUrl = "creator"
        private set
    internal val accountsServiceNameInUrl = "accounts"
    internal val creatorExportServiceNameInUrl = "creatorexport"
    internal val crmServiceNameInUrl = "crm"
    internal val contactsServiceNameInUrl = "contacts"
    internal val previewEngineServiceNameInUrl = "previewengine"
    internal val mapsAPIServiceNameInUrl = "mapsapi"

    internal val userSelectedLanguageForApplicationHashMap: HashMap<String, String> = HashMap<String, String>()

    @JvmStatic
    val creatorServerDomain: String
        get() = ZCURL.getCreatorServerURLWithoutPrefix()

    @JvmStatic
    val creatorExportServerDomain: String
        get() = ZCURL.getCreatorExportServerURLWithoutPrefix()

    @JvmStatic
    val accountsServerDomain: String
        get() = ZCURL.getAccountsServerURLWithoutPrefix()

    @JvmStatic
    val creatorUpgradeURL: String
        get() = ZCURL.getURLString(ZCURL.getCreatorUpgradeUrl())

    val isV2API: Boolean
        get() = buildConfiguration.isV2API()

    val choiceLimit: Int
        get() {
            // V2 allows 200 choices per field; the older API allows 50.
            return if(isV2API) 200 else 50
        }

    private val daggerAppComponent: AppComponent = DaggerAppComponent.create()

    val isNewExportFlow: Boolean
        get() = buildConfiguration.isNewExportFlowEnabled()

    /**
     * Returns "" for null or empty input and leaves a string unchanged when its first character is
     * already uppercase.
     */
    private fun capitalize(str: String?): String {
        if (str == null || str.length == 0) {
            return ""
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first).toString() + str.substring(1)
        }
    }

    @JvmStatic
    fun initialize(context: Context) {
        try {
            // The package name and files path are stored first so they are available even if a
            // later step returns early or throws.
            applicationPackageName = context.packageName
            setProperty("FILES_DIR_PATH", context.filesDir.path)
            var appOwnerName: String? = null
            var appLinkName: String? = null
            var deviceModel = ""
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            var manufacturer = Build.MANUFACTURER
            deviceModel = Build.MODEL
            // Avoids repeating the manufacturer when the model name already starts with it, e.g.
            // "Pixel 7" from "Google" becomes "Google Pixel 7", while "samsung SM-X" stays one
            // word group.
            deviceModel = if (deviceModel.startsWith(manufacturer)) {
                capitalize(deviceModel)
            } else {
                capitalize(manufacturer) + " " + deviceModel
            }
            // 3 marks a tablet, 2 a phone
            deviceType = if (isTablet(context)) {
                3
            } else {
                2
            }
            // Only the user agent gets the " Tablet" suffix; the device info keeps the plain model
            val userAgentDeviceModel = if (isTablet(context)) {
                "$deviceModel Tablet"
            } else {
                deviceModel
            }
            var useragentString =
                buildConfiguration.getUserAgentPrefix() + "/" + packageInfo.versionName + "(Linux; Android " + Build.VERSION.RELEASE + ";" + userAgentDeviceModel + ")"
            if (buildConfiguration.getUserAgentSuffix().isNotEmpty()) {
                useragentString += ("/" + buildConfiguration.getUserAgentSuffix())
            }
            isCodeSignedApp = if (buildConfiguration.isCodeSignedApp()) {
                "true"
            } else {
                "false"
            }
            userAgentString = useragentString
            var appInfo = context.resources
                .getIdentifier("zcapp_info", "raw", context.packageName)
            // zcapp_info takes precedence; creator_app_info is looked up only when the first name
            // is absent.
            if (appInfo == 0) {
                appInfo = context.resources
                    .getIdentifier("creator_app_info", "raw", context.packageName)
            }
            // With neither raw resource present, the device info is built and initialization stops
            // here, so domain overrides and portal setup are skipped.
            if (appInfo == 0) {
                zcDeviceInfo =
                    "os=2:osversion=" + Build.VERSION.RELEASE + ":devicename=" + deviceModel + ":devicetype=" + deviceType + ":appversion=" + packageInfo.versionName + ":codesignedapp=" + isCodeSignedApp
                return
            }
            val inputStream = context.resources.openRawResource(appInfo)
            val properties = Properties()
            try {
                // A failed load leaves the properties empty, so every lookup below returns null
                // and the defaults stay in place.
                properties.load(inputStream)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            appOwnerName = properties.getProperty("AppOwnerName", null)
            appLinkName = properties.getProperty("AppLinkName", null)
            val accountsDomain = properties.getProperty("AccountsDomain", null)
            val creatorDomain = properties.getProperty("CreatorDomain", null)
            val portalURL = properties.getProperty("PortalURL", null)
            if (accountsDomain != null && creatorDomain != null) {
                // Both domains are replaced together, and only when both are present and
                // non-empty, so the accounts and creator hosts never come from different sources.
                if (!(accountsDomain.isEmpty() || creatorDomain.isEmpty())) {
                    defaultAccountsDomain = accountsDomain
                    defaultCreatorDomain = creatorDomain
                }
            }
            if (appOwnerName != null && appLinkName != null && !appOwnerName.isEmpty() && !appLinkName.isEmpty()) {
                ZCApplication(
                    appOwnerName,
                    appLinkName,
                    appLinkName,
                    false,
                    null
                )
            }
            val res_id = context.resources
                .getIdentifier("c_portal", "string", context.packageName)

            if (res_id != 0) {
                try {
                    // The c_portal string resource must parse as a Long; a non-numeric value
                    // throws, is caught below, and leaves the portal unconfigured while
                    // initialization continues.
                    val portalID = context.resources.getString(res_id).toLong()
                    val zcConfigBuilder: ZCConfigBuilder = ZCConfigBuilder.getZCConfigBuilder()
                    zcConfigBuilder.setPortalDetails(
                        portalID,
                        portalURL,
                        appOwnerName!!,
                        appLinkName!!
                    )
                    zcConfigBuilder.build()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            zcDeviceInfo =
                "os=2:osversion=" + Build.VERSION.RELEASE + ":devicename=" + deviceModel + ":devicetype=" + deviceType + ":appversion=" + packageInfo.versionName + ":codesignedapp=" + isCodeSignedApp
        } catch (nfe: PackageManager.NameNotFoundException) {
            nfe.printStackTrace()
        }
    }
}

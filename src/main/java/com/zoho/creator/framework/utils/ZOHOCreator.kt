/*
 * Holds process-wide SDK state and acts as a facade over the Creator network calls, all in one
 * Kotlin object. initialize(context) reads the package, the device and an optional raw properties
 * resource to build the user agent, the device info string and the domains. The domain setters
 * then derive the crm, contacts and preview hosts and the service name used in URLs. Most request
 * methods build a URL through ZCURL or ZCURLNew, send it with NetworkUtil and pass the text to
 * JSONParserNew, JSONParserKt or XMLParserKt, while notification, app, workspace and font data go
 * through repositories from one Dagger component. The current application, component and report
 * fields form a chain in which each setter clears what hangs below it, and the push-notification
 * helpers keep their state in two SharedPreferences files.
 */
package com.zoho.creator.framework.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.api.ReportAPI
import com.zoho.creator.framework.api.ReportAPI.V2
import com.zoho.creator.framework.dagger.AppComponent
import com.zoho.creator.framework.dagger.DaggerAppComponent
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.interfaces.ZCOauthHelper
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.interfaces.impl.SDKBuildConfigurationImpl
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.page.ZCHtmlView
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalElement
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.ZCPushNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.network.PostURLResponse
import com.zoho.creator.framework.user.ZOHOUser
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.PrintWriter
import java.io.StringReader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException


/**
 * Every member lives in this single object, so a value set by one caller, such as
 * currentApplication or the domains, is seen by every other caller in the process; several methods
 * read these fields instead of taking parameters.
 */
@SuppressLint("StaticFieldLeak")
object ZOHOCreator {

    var serviceName = "ZohoCreator"
    /**
     * The JvmName annotations fix the Java accessor names to getZCPortal and setZCPortal, so
     * renaming them changes the API that Java callers see.
     */
    @get:JvmName("getZCPortal")
    @set:JvmName("setZCPortal")
    var zcPortal: ZCPortal? = null
    /**
     * Because of the annotations, Java reads this through getZCOAuthHelper and writes it through
     * setOAuthHelper.
     */
    @get:JvmName("getZCOAuthHelper")
    @set:JvmName("setOAuthHelper")
    var zcoAuthHelper: ZCOauthHelper? = null
    /**
     * setDefaultCreatorDomain rewrites this on every call, together with previewEngineUrl; outside
     * the object it can only be read.
     */
    internal var crmURL = "crm.zoho.com"
        private set
    /**
     * Derived from the accounts domain in setDefaultAccountsDomain by replacing the first
     * occurrence of the accounts service name; getContactsDomain returns it.
     */
    internal var contactsURL = "contacts.zoho.com"
        private set
    internal var previewEngineUrl = "previewengine.zoho.com"
        private set
    internal val creatorExportURL = "creatorexport.zoho.com"
    internal val mapsAPIURL = "mapsapi.zoho.com"
    var isBookingsService = false
    /**
     * The stored flag only counts for the older API: even when it is set to true, the getter
     * returns false whenever buildConfiguration reports V2.
     */
    var isBookingsServiceApi = false
        get() {
            return field && !isV2API
        }
    @JvmStatic
    var appOwner: String? = null
    @JvmStatic
    var appLinkName: String? = null
    @JvmStatic
    var appDisplayName: String? = null
    /**
     * Zero means no portal; isPortalDown, isCreatorLiveUrl and isCreatorExportUrl switch to their
     * portal-specific checks only when this is non-zero.
     */
    @JvmStatic
    @set:JvmName("setPortalId")
    var portalID: Long = 0
    var scope = "creatorapi"
    val isRoomDbFlowEnabled = true

    /**
     * Holds only the bare prefix until initialize builds the full agent string from
     * buildConfiguration and the device.
     */
    var userAgentString = "ZohoCreator/"
        private set

    /**
     * A colon-separated list of key=value pairs built by initialize; it stays empty if initialize
     * never ran or the package lookup failed.
     */
    var zcDeviceInfo = ""
        private set
    /**
     * Mirrors the device type code set in initialize, where 3 marks a tablet and 2 a phone.
     */
    val isTabletUser: Boolean
        get() = deviceType == 3

    /**
     * initialize reads this for the user agent prefix and suffix and the code-signed flag.
     * isV2API, choiceLimit, isNewExportFlow, isFormLogsEnabled and interceptHttpConnectionObject
     * read it on every access. Replacing it after initialize therefore changes those getters but
     * not the user agent or device info already built.
     */
    var buildConfiguration : BuildConfiguration = SDKBuildConfigurationImpl()
    /**
     * Stays 2 until initialize measures the screen.
     */
    var deviceType = 2
        private set
    /**
     * getFormattedCurrencyValue uses this to pick the number format for whole-number currency
     * output.
     */
    @JvmStatic
    var deviceLocale = Locale("en")
    /**
     * Assigning a new application resets currentComponent through its setter, which in turn clears
     * currentForm, currentView and currentHtmlView. The component and form therefore have to be
     * set after the application.
     */
    var currentApplication: ZCApplication? = null
        set(app) {
            field = app
            currentComponent = null
        }
    /**
     * Clearing currentView here also runs that property's setter, so the bulk edit records held in
     * ZOHOCreatorReportUtil are dropped whenever the component changes.
     */
    var currentComponent: ZCComponent? = null
        set(value) {
            field = value
            currentForm = null
            currentView = null
            currentHtmlView = null
        }
    /**
     * Has no setter logic of its own; it is only reset indirectly, when currentComponent or
     * currentApplication is assigned.
     */
    var currentForm: ZCForm? = null
    var currentHtmlView: ZCHtmlView? = null
        set

    /**
     * Filled by getSelectedApplicationDetails; unlike the component fields, it is not cleared when
     * a new application is assigned.
     */
    var currentSectionList: List<ZCSection>? = null
    /**
     * getFormOfflinedRecords and loadRecordsFromOfflineSubmissions assign a synthetic offline
     * report here, and through this setter that discards any pending bulk edit records.
     */
    var currentView: ZCReport? = null
        set(zcView) {
            field = zcView
            ZOHOCreatorReportUtil.currentBulkEditRecords = null
        }

    var isUISDK: Boolean = false
    var appThemeColor = 1
    // The domains are stored behind the setter functions below, which also derive the other hosts
    var defaultAccountsDomain: String
        @JvmName("defaultAccountsDomainValue") get() = accountsDomainValue
        @JvmName("defaultAccountsDomainValue") set(value) = setDefaultAccountsDomain(value)
    /**
     * Writing this backing field directly skips the contacts host derivation, so assign
     * defaultAccountsDomain or call setDefaultAccountsDomain instead.
     */
    private var accountsDomainValue = "accounts.zoho.com"
    var defaultCreatorDomain: String
        @JvmName("defaultCreatorDomainValue") get() = creatorDomainValue
        @JvmName("defaultCreatorDomainValue") set(value) = setDefaultCreatorDomain(value)
    /**
     * The same rule as for accountsDomainValue applies: only setDefaultCreatorDomain also updates
     * creatorServiceNameInUrl, crmURL and previewEngineUrl.
     */
    private var creatorDomainValue = "creator.zoho.com"
    var portalDomain = "creator.zoho.com"
    @JvmStatic
    var portalUrl: String? = ""
    @JvmStatic
    var portalSharedBy: String? = ""
    @JvmStatic
    var portalAppLinkName: String? = ""
    @JvmStatic
    var portalAppDisplayName: String? = ""
    /**
     * isPortalDown treats the portal as down when messageString equals this text exactly;
     * setCustomerPortalDownMsg replaces it.
     */
    var portalDownMsg = " "
        private set
    /**
     * Loaded once, for the locale that is the default when the object is first touched, and
     * reloaded by setResourceStringBundle. The ZCExceptions thrown below take their user-facing
     * message from its an_error_has_occured key.
     */
    @JvmStatic
    var resourceString: ResourceBundle = ResourceBundle.getBundle("ResourceString", Locale.getDefault())
        private set
    var messageString = ""
    @set:JvmName("setRecordsDBHelper")
    var recordDBHelper: ZCRecordsDBHelper? = null
    var mobileInterface: MobileInterface? = null
    var isCreatorPlatform: Boolean = false
    /**
     * Kept as the text true or false, and null until initialize runs; isCodeSignedApp() compares
     * it with the literal true, so null reads as false.
     */
    private var isCodeSignedApp: String ?= null

    @set:JvmName("setIsAppMemoryNotCleared")
    var isAppMemoryNotCleared = false

    val isAppStaticObjectsCleared: Boolean
        get() = !isAppMemoryNotCleared

    /**
     * Reads the path that initialize stores in props under FILES_DIR_PATH.
     */
    val filesDir: String
        get() = getProperty("FILES_DIR_PATH") ?: "/"

    /**
     * Exists only in memory, so values set through setProperty are lost when the process ends.
     */
    private val props = Properties()

    var oAuthImplementationEnabled = false
    /**
     * Taken from the Context in initialize and null before that call.
     */
    internal var applicationPackageName : String? = null
        private set

    /**
     * Without a portal the result is always false. messageString starts as an empty string and
     * portalDownMsg as a single space, so the default state reads as not down.
     */
    @JvmStatic
    internal val isPortalDown: Boolean
        get() = if (portalID != 0L) {
            messageString == portalDownMsg
        } else false

    var accessedComponents : Boolean ?= false

    @JvmStatic
    var prefix = "https"

    /**
     * Starts as a ZCAPI whose arguments are all null rather than as null; only code inside the
     * module can replace it.
     */
    var lastAccessedZCAPI : ZCAPI? = ZCAPI(null, null, null, null, null, null)
        internal set

    /**
     * setDefaultCreatorDomain derives this from the start of the creator domain; for example, a
     * domain starting with creatorqa yields creatorqa, and any other domain keeps creator.
     */
    internal var creatorServiceNameInUrl = "creator"
        private set
    internal val accountsServiceNameInUrl = "accounts"
    internal val creatorExportServiceNameInUrl = "creatorexport"
    internal val crmServiceNameInUrl = "crm"
    internal val contactsServiceNameInUrl = "contacts"
    internal val previewEngineServiceNameInUrl = "previewengine"
    internal val mapsAPIServiceNameInUrl = "mapsapi"

    /**
     * Keys are appLinkName and appOwner joined by an underscore; the map lives only in memory and
     * is shared by all applications.
     */
    internal val userSelectedLanguageForApplicationHashMap: HashMap<String, String> = HashMap<String, String>()

    /**
     * Computed by ZCURL on every read, so it follows later domain changes.
     */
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
        get() = buildConfiguration.isV2API

    /**
     * The limit depends on the API version: 200 with V2 and 50 otherwise.
     */
    val choiceLimit: Int
        get() {
            return if(isV2API) 200 else 50
        }

    /**
     * Created once, when the object is first initialised. Every repository accessor below reads
     * from this single component, so repository state is shared by all callers.
     */
    private val daggerAppComponent: AppComponent = DaggerAppComponent.create()

    val isNewExportFlow: Boolean
        get() = buildConfiguration.isNewExportFlowEnabled

    /**
     * Only the first character changes: "abc x1" gives "Abc x1", input whose first letter is
     * already upper case comes back as is, and null or empty input gives an empty string.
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

    /**
     * Must run before filesDir, userAgentString, zcDeviceInfo and isCodeSignedApp() are used. Only
     * PackageManager.NameNotFoundException is caught; in that case the user agent and device info
     * stay unset.
     */
    @JvmStatic
    fun initialize(context: Context) {
        try {
            applicationPackageName = context.packageName
            // Stored before the package lookup, so filesDir works even when that lookup fails
            // below.
            setProperty("FILES_DIR_PATH", context.filesDir.path)
            var appOwnerName: String? = null
            var appLinkName: String? = null
            var deviceModel = ""
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            var manufacturer = Build.MANUFACTURER
            deviceModel = Build.MODEL
            // startsWith is case-sensitive. Manufacturer abc with model abc X1 gives Abc X1, and
            // model X1 gives Abc X1 by prefixing the capitalized manufacturer, but manufacturer
            // Abc with model abc X1 gives Abc abc X1.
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
            // Example with prefix P, version 1.0, Android 13 and a phone with model Abc X1: the
            // result is P/1.0(Linux; Android 13;Abc X1), and /S is appended when the suffix S is
            // non-empty.
            var useragentString =
                buildConfiguration.userAgentPrefix + "/" + packageInfo.versionName + "(Linux; Android " + Build.VERSION.RELEASE + ";" + userAgentDeviceModel + ")"
            if (buildConfiguration.userAgentSuffix.isNotEmpty()) {
                useragentString += ("/" + buildConfiguration.userAgentSuffix)
            }
            isCodeSignedApp = if (buildConfiguration.isCodeSignedApp) {
                "true"
            } else {
                "false"
            }
            userAgentString = useragentString
            // getIdentifier returns 0 when no such raw resource exists, so the lookup falls back
            // from zcapp_info to creator_app_info.
            var appInfo = context.resources
                .getIdentifier("zcapp_info", "raw", context.packageName)
            if (appInfo == 0) {
                appInfo = context.resources
                    .getIdentifier("creator_app_info", "raw", context.packageName)
            }
            // With neither resource present the method ends here. Device info is built in the same
            // format as at the end, while the domains and portal settings keep their defaults.
            if (appInfo == 0) {
                zcDeviceInfo =
                    "os=2:osversion=" + Build.VERSION.RELEASE + ":devicename=" + deviceModel + ":devicetype=" + deviceType + ":appversion=" + packageInfo.versionName + ":codesignedapp=" + isCodeSignedApp
                return
            }
            val inputStream = context.resources.openRawResource(appInfo)
            // A failed load is only logged; the Properties then stay empty, so every lookup below
            // yields null.
            val properties = Properties()
            try {
                properties.load(inputStream)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            appOwnerName = properties.getProperty("AppOwnerName", null)
            appLinkName = properties.getProperty("AppLinkName", null)
            val accountsDomain = properties.getProperty("AccountsDomain", null)
            val creatorDomain = properties.getProperty("CreatorDomain", null)
            val portalURL = properties.getProperty("PortalURL", null)
            // Both domains must be present and non-empty to be applied, and one on its own is
            // ignored. Assigning through the properties runs their setters, so the contacts, crm
            // and preview hosts and the service name follow.
            if (accountsDomain != null && creatorDomain != null) {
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

            // If the c_portal string resource exists, its text must parse as a Long, and both
            // AppOwnerName and AppLinkName must have been read. Otherwise the resulting
            // NumberFormatException or NullPointerException is logged, portal setup is skipped and
            // initialization carries on.
            if (res_id != 0) {
                try {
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
            // Example for a phone: os=2:osversion=13:devicename=Abc
            // X1:devicetype=2:appversion=1.0:codesignedapp=false. Unlike the user agent, the
            // device name never carries the Tablet suffix.
            zcDeviceInfo =
                "os=2:osversion=" + Build.VERSION.RELEASE + ":devicename=" + deviceModel + ":devicetype=" + deviceType + ":appversion=" + packageInfo.versionName + ":codesignedapp=" + isCodeSignedApp
        } catch (nfe: PackageManager.NameNotFoundException) {
            nfe.printStackTrace()
        }
    }




    @JvmStatic
    fun getSelectedLanguageForApplication(
        appLinkName: String,
        appOwner: String
    ): String? {
        // Returns null when no language was stored for that application and owner pair.
        return userSelectedLanguageForApplicationHashMap["${appLinkName}_$appOwner"]
    }

    /**
     * Overwrites any earlier choice for the same pair; the value is kept only in memory.
     */
    @JvmStatic
    fun setSelectedLanguageForApplication(appLinkName: String, appOwner: String, language: String) {
        userSelectedLanguageForApplicationHashMap["${appLinkName}_$appOwner"] = language
    }


    /**
     * Lookups in resourceString keep using the previous bundle until this runs after a change of
     * the default Locale.
     */
    @JvmStatic
    fun setResourceStringBundle() {
        // Reloads resourceString for the current default locale; the locale is fixed at call time.
        resourceString = ResourceBundle.getBundle("ResourceString", Locale.getDefault())
    }

    /**
     * Built from ZCURL on each read, so it reflects the domains in effect at the time of access.
     */
    @JvmStatic
    val userProfileImageURL: String
        get() {
            var zcurl = ZCURL
            return zcurl.getURLString(zcurl.getURLForPersonalPhoto())
        }

    /**
     * The numeric id is converted to its decimal text, so 42L here and "42" in the String overload
     * build the same URL.
     */
    fun getUserProfileImageURL(userId: Long): String {
        var zcurl = ZCURL
        return zcurl.getURLString(zcurl.getURLForProfileImage(java.lang.Long.toString(userId)))
    }

    fun getUserProfileImageURL(zuid: String): String {
        return ZCURL.getURLString(ZCURL.getURLForProfileImage(zuid))
    }

    /**
     * Builds the URL through ZCURL.getFileDownloadURL, which also receives previewStatus and the
     * datablock link name; the overload below goes through ZCURLNew instead.
     */
    @JvmStatic
    fun getFileDownloadURL(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        dataBlockLinkName: String?,
        fieldLinkName: String?,
        action: String?,
    ): String {
        var zcurl = ZCURL
        return zcurl.getURLString(
            zcurl.getFileDownloadURL(
                filepath,
                appOwner,
                appLinkName,
                viewLinkName,
                previewStatus,
                dataBlockLinkName,
                fieldLinkName,
                action
            )
        )
    }

    /**
     * Turns the URLPair from getFileDownloadURLPair, built with no application, into one URL
     * string through ZCURL.getURLString.
     */
    @JvmStatic
    fun getFileDownloadURL(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String,
        additionalParam: String?,
        action: String?,
        baseRecordId: String
    ): String {
        return ZCURL.getURLString(
            getFileDownloadURLPair(
                filepath,
                appOwner,
                appLinkName,
                viewLinkName,
                previewStatus,
                fieldLinkName,
                additionalParam,
                action,
                baseRecordId,
                null
            )
        )
    }

    /**
     * ZCURLNew.getFileDownloadURLV2 takes its arguments in a different order from this signature,
     * with the record id before the field name and the file path after it, so keep the mapping
     * aligned when adding parameters.
     */
    @JvmStatic
    fun getFileDownloadURLPair(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String,
        additionalParam: String?,
        action: String?,
        baseRecordId: String,
        application: ZCApplication? = null
    ): URLPair {
        return ZCURLNew.getFileDownloadURLV2(
            appOwner,
            appLinkName,
            viewLinkName,
            baseRecordId,
            fieldLinkName,
            filepath,
            additionalParam,
            application
        )
    }

    /**
     * Example: recLinkID -1 with field Photo uses the temporary V2 URL, and so does recLinkID 101
     * with a blank field name; only 101 together with Photo goes to the record download URL.
     */
    internal fun getTempFileDownloadUrl(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String?,
        additionalParam: String?,
        action: String?,
        recLinkID: String
    ): String {
        // Saved records with a field link name use the V2 download URL, everything else the temporary one
        return if (recLinkID != "-1" && !fieldLinkName.isNullOrBlank()) {
            ZCURL.getURLString(
                ZCURLNew.getFileDownloadURLV2(
                    appOwner,
                    appLinkName,
                    viewLinkName,
                    recLinkID,
                    fieldLinkName,
                    filepath,
                    additionalParam,
                    null,
                    action
                )
            )
        } else {
            ZCURL.getURLString(
                ReportAPI.V2.getTempFileDownloadV2URL(
                    filepath,
                    appOwner,
                    appLinkName,
                    viewLinkName,
                    previewStatus,
                    fieldLinkName,
                    additionalParam,
                    action
                )
            )
        }
    }

    /**
     * Walks from a report to the report that owns its data. Each step follows baseLookupField to
     * that field's baseView and remembers the field's baseLookupRecID. A report without a lookup
     * but with a related-datablock base report jumps there, remembers that base record id, and
     * keeps walking if the new report has a lookup. The loop has no step limit, so these links
     * must not form a cycle.
     */
    fun getBaseReportFromCurrentReport(report: ZCReport): ZOHOCreatorReportUtil.BaseReportPair {

        var checkReport: ZCReport = report
        var linkedRecordIDValue: String? = null

        while (true) {
            var lookupField = checkReport.baseLookupField
            if (lookupField == null) {

                if (checkReport.baseReportForRelatedDataBlockCase != null) {

                    linkedRecordIDValue = checkReport.baseRecordIdForRelatedDataBlockCase
                    checkReport = checkReport.baseReportForRelatedDataBlockCase!!
                    lookupField = checkReport.baseLookupField
                }

                if (lookupField == null) {
                    // Example: report R1 with lookup field L (record id 5, base view R2), where R2
                    // has no links, returns (R2, 5). A report with no links at all returns itself
                    // with null, and a remembered -1 also becomes null.
                    val recordIDValue = if (linkedRecordIDValue != "-1") linkedRecordIDValue else null
                    return ZOHOCreatorReportUtil.BaseReportPair(checkReport, recordIDValue)
                }
            }
            // lookupField is non-null here; it comes either from the report itself or from the
            // related-datablock base report reached just above.
            linkedRecordIDValue = lookupField.baseLookupRecID
            checkReport = lookupField.baseView!!
        }
    }

    /**
     * Uses the same walk as getBaseReportFromCurrentReport, but starts from the field's baseView.
     * The URL is built for the last report reached, with the original field's name,
     * currentReport's application, and extra params derived from currentRecordId and the field.
     */
    fun getFileDownloadURLPairV2(
        currentReport: ZCReport,
        currentRecordId: String,
        datablock: ZCDatablock?,
        field: ZCField,
        filePath: String,
        additionalParam: String?
    ): URLPair {
        var currentRecordIDValue: String? = currentRecordId

        val baseReport = field.baseView!!

        if (baseReport.parentDataBlockObjectForRelatedDataBlockCase != null) {
            baseReport.parentDataBlockObjectForRelatedDataBlockCase
        }

        var currentField: ZCField = field
        var linkedField: ZCField? = null
        while (true) {
            var linkedReport = currentField.baseView!!
            var lookupField = linkedReport.baseLookupField
            if (lookupField == null) {

                if (linkedReport.baseReportForRelatedDataBlockCase != null) {

                    currentRecordIDValue = linkedReport.baseRecordIdForRelatedDataBlockCase
                    linkedReport = linkedReport.baseReportForRelatedDataBlockCase!!
                    lookupField = linkedReport.baseLookupField
                    linkedField = lookupField
                }

                if (lookupField == null) {
                    // If the last step was a lookup hop, the record id is that lookup's
                    // baseLookupRecID. If the last step was a related-datablock jump, which resets
                    // linkedField, or no step was taken, it is currentRecordIDValue: the jump's
                    // base record id or currentRecordId. Example: a field whose baseView has no
                    // links downloads from that report with currentRecordId.
                    val linkedRecordIDValue = if (linkedField != null) {
                        linkedField.baseLookupRecID
                    } else {
                        currentRecordIDValue
                    }

                    val pair = ZCURLNew.getFileDownloadURLV2(
                        linkedReport.appOwner,
                        linkedReport.appLinkName,
                        linkedReport.componentLinkName,
                        linkedRecordIDValue,
                        field.fieldName,
                        filePath,
                        additionalParam,
                        currentReport.getZCApp()
                    )

                    // The cast assumes getFileDownloadURLV2 returns a mutable list; the extra
                    // params are appended to that list in place, so the returned pair carries
                    // them.
                    val list = pair.nvPair as MutableList<BasicNameValuePair>
                    ZOHOCreatorReportUtil.addAdditionalParamsToURL(
                        list,
                        ZOHOCreatorReportUtil.getNewAdditionalParamsForReport(currentRecordId, field)
                    )
                    return pair
                }
            }
            linkedField = lookupField
            currentField = lookupField
        }
    }

    @JvmStatic
    fun getProperty(key: String): String {
        return props.getProperty(key)
    }

    /**
     * Properties rejects null values, so a null propValue throws NullPointerException.
     */
    @JvmStatic
    fun setProperty(key: String, propValue: String?) {
        props.setProperty(key, propValue)
    }



    fun getDefaultAccountsDomain(): String {
        return defaultAccountsDomain
    }

    /**
     * Example: accounts.X.Y gives contacts.X.Y for contactsURL. Only the first occurrence is
     * replaced, and a domain without the text accounts is copied unchanged.
     */
    fun setDefaultAccountsDomain(defaultAccountsDomain: String) {
        accountsDomainValue = defaultAccountsDomain
        contactsURL = Regex(accountsServiceNameInUrl).replaceFirst(defaultAccountsDomain, contactsServiceNameInUrl)
    }



    internal fun getDefaultCreatorDomain(): String {
        return defaultCreatorDomain
    }

    /**
     * The prefixes are tested in order, so bookingslab must stay before bookings, which would
     * otherwise match it too. For example, creatorqa.X gives creatorqa, bookingslab.X gives
     * bookingslab, and any unlisted domain gives creator.
     */
    fun setDefaultCreatorDomain(defaultCreatorDomain: String) {
        creatorDomainValue = defaultCreatorDomain

        val regexString = when {
            defaultCreatorDomain.startsWith("precreator") -> "precreator"
            defaultCreatorDomain.startsWith("creatorlab") -> "creatorlab"
            defaultCreatorDomain.startsWith("icreator") -> "icreator"
            defaultCreatorDomain.startsWith("creatorinteg") -> "creatorinteg"
            defaultCreatorDomain.startsWith("creatorqa") -> "creatorqa"
            defaultCreatorDomain.startsWith("creatorperformance") -> "creatorperformance"
            defaultCreatorDomain.startsWith("creatordebug") -> "creatordebug"
            defaultCreatorDomain.startsWith("migcreator") -> "migcreator"
            defaultCreatorDomain.startsWith("bookingslab") -> "bookingslab"
            defaultCreatorDomain.startsWith("bookings") -> "bookings"
            else -> "creator"
        }

        creatorServiceNameInUrl = regexString

        // Every call resets crmURL and previewEngineUrl: domains containing the suffix tested here
        // get the matching alternate hosts, and all others get the defaults.
        if (defaultCreatorDomain.contains(".devbox.example")) {
            crmURL = "sales.devbox.example"
            previewEngineUrl = "docview.devbox.example"
        } else {
            crmURL = "crm.zoho.com"
            previewEngineUrl = "previewengine.zoho.com"
        }
    }


    /**
     * Builds a new ZCApplication from the three names; assigning it through the property setter
     * clears the current component, form, report and HTML view.
     */
    @JvmStatic
    fun setCurrentApplication(
        appOwner: String,
        appName: String?,
        appLinkName: String
    ) {
        currentApplication =
            ZCApplication(
                appOwner,
                appName,
                appLinkName,
                false,
                null
            )
    }

    /**
     * Fetches the section list, stores it in currentSectionList and sets the application's layout
     * type from ZCTheme. When recordDBHelper is set, the application row is always written.
     * Components are stored again only if the cached metadata file was rewritten during the fetch
     * or did not exist before, or if the application is in development or stage.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getSelectedApplicationDetails(
        application: ZCApplication,
        forceReload: Boolean
    ): List<ZCSection> {
        val sectionListMetaFile = ZCFileUtil.getSectionListMetaFile(
            application.appOwner!!,
            application.appLinkName!!
        )
        val sectionListMetaJSONFile = ZCFileUtil.getSectionListMetaJSONFile(
            application.appOwner!!,
            application.appLinkName!!
        )
        // This is the cache timestamp before the fetch, or -1 when neither file exists; the JSON
        // file's time wins when both exist. Example: a cache at time 1000 that getSectionList
        // rewrites at 2000 triggers storing, while a cache that is only read stays at 1000 and, in
        // production, nothing is stored.
        var lastModified = -1L
        if (sectionListMetaFile.exists()) {
            lastModified = sectionListMetaFile.lastModified()
        }
        if (sectionListMetaJSONFile.exists()) {
            lastModified = sectionListMetaJSONFile.lastModified()
        }
        val sectionList = getSectionList(application, forceReload)
        currentSectionList = sectionList
        application.sectionListLayoutType = ZCTheme.sectionListingType
        if (recordDBHelper != null) {
            val recordDBHelper = recordDBHelper
            recordDBHelper!!.insertIntoZCAppTable(application)
            var sectionListMetaFile2 = ZCFileUtil.getSectionListMetaFile(
                application.appOwner!!,
                application.appLinkName!!
            )
            if (!sectionListMetaFile2.exists()) {
                sectionListMetaFile2 =
                    ZCFileUtil.getSectionListMetaJSONFile(
                        application.appOwner!!,
                        application.appLinkName!!
                    )
            }
            // Refresh the stored components when the section list metadata changed or outside production
            if (sectionListMetaFile2.exists() && (sectionListMetaFile2.lastModified() > lastModified || lastModified == -1L) ||
                application.currentEnvironment === ZCEnvironment.DEVELOPMENT || application.currentEnvironment === ZCEnvironment.STAGE
            ) {
                recordDBHelper!!.storeComponentsInfoInTable(application, sectionList)
            }

        }

        return sectionList
    }


    /**
     * Splits on &, drops trailing empty pieces and cuts each piece at its first =. Example:
     * a=1&b&c=x%20y gives (a,1), (b, empty) and (c, x y), and a=1&&b=2 yields an entry with an
     * empty name between the two. Only values are decoded, never names, and null input gives an
     * empty list.
     */
    fun getQueryStringParams(queryString: String?, needPercentDecode: Boolean = true): MutableList<BasicNameValuePair> {
        val arrayList = ArrayList<BasicNameValuePair>()
        if (queryString != null) {
            val strArray = queryString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (piece in strArray) {
                val name: String
                var value: String
                val indexOf = piece.indexOf("=")
                if (indexOf < 0) {
                    name = piece
                    value = ""
                } else {
                    name = piece.substring(0, indexOf)
                    val length = piece.length
                    value = piece.substring(indexOf + 1, length)
                }
                if (needPercentDecode) {
                    value = decodeValue(value)
                }
                arrayList.add(BasicNameValuePair(name, value))
            }
        }
        return arrayList
    }

    /**
     * Uses URLDecoder, so + becomes a space and %41 becomes A. A malformed escape such as 50%
     * raises IllegalArgumentException, which is logged, and the input comes back unchanged; null
     * gives an empty string.
     */
    internal fun decodeValue(str: String?): String {

        if (str == null) {
            return ""
        }
        try {
            return URLDecoder.decode(str, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return str
    }

    /**
     * Example: a form with app link name crm, owner owner1 and component orders maps to
     * crm_owner1_orders. loadRecordsFromOfflineSubmissions builds the same name inline, so the two
     * must stay in step.
     */
    fun getOfflineTableName(zcForm: ZCForm): String {

        return "" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName
    }



    /**
     * Builds an editable synthetic report named after the form with an _Offline suffix, fills it
     * with the records stored offline for the form's table, and makes it currentView.
     * recordDBHelper must be set, and includeOfflined is passed to it to choose which record ids
     * are read.
     */
    fun getFormOfflinedRecords(
        zcForm: ZCForm,
        includeOfflined: Boolean
    ): MutableList<ZCRecord> {
        val tableName = getOfflineTableName(zcForm)
        val recIdList = recordDBHelper!!.getOfflineEntriesRecIdList(tableName, includeOfflined)
        val fields = zcForm.fields
        val columns: MutableList<ZCColumn> = ArrayList()
        for (zcField in fields) {
            // NOTES fields get no column. A sub-form column shares the form's sub-form, which is
            // linked back to its field, and auto-number and section columns are hidden.
            if (zcField.type == ZCFieldType.NOTES) {
                continue
            } else {
                val column = ZCColumn(
                    zcField.fieldName, zcField.type,
                    zcField.displayName!!
                )
                column.recordValue = zcField.recordValue
                if (zcField.type == ZCFieldType.SUB_FORM) {
                    column.subForm = zcField.subForm
                    zcField.subForm!!.baseSubFormField = zcField
                } else if (zcField.type == ZCFieldType.AUTO_NUMBER) {
                    column.isHidden = true
                    // Also hides the form's own auto-number field, and that change stays on the
                    // ZCForm after this call.
                    zcField.isHidden = true
                } else if (zcField.type == ZCFieldType.SECTION) {
                    column.isHidden = true
                }
                columns.add(column)
            }
        }
        val report = ZCReport(
            zcForm.getZCApp(), ZCComponentType.REPORT,
            zcForm.componentName + "_Offline",
            zcForm.componentLinkName + "_Offline"
        )
        report.isEditAllowed = true
        report.isDeleteAllowed = true
        report.addColumns(columns)
        val records = ZCOfflineUtil
            .getAllOfflinedRecords(recIdList, tableName, fields, zcForm)
        // Each non-notes value is re-pointed from the form field to the report column of the same
        // name, so record values and columns share objects; a value without a matching column
        // throws NullPointerException.
        for (record in records) {
            for (rv in record.getValues()) {
                if (rv.field.type != ZCFieldType.NOTES) {
                    val col = report.getColumn(rv.field.fieldName)
                        ?: throw NullPointerException(
                            "null cannot be cast to non-null type com.zoho.creator.framework.model.components.report.ZCColumn"
                        )
                    rv.field = col
                }
            }
            // Rebuilt after the swap so the record's value map uses the column objects.
            record.buildRecordValueMap()
        }
        report.addRecords(records)
        report.totalNoOfRecords = records.size
        ZOHOCreatorReportUtil.setRecordActionAndTabsInView(report, false, true)
        try {
            // Display criteria are applied after the record actions are set; a
            // CloneNotSupportedException is only logged, and the records keep their state.
            JSONParserKt.setActionDisplayCriteriaToRecords(report, report.records)
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
        // All offline records are loaded in one go, so the report is marked as fully read.
        report.isLastReached = true
        currentView = report
        return records
    }

    /**
     * Throws NullPointerException when no user is signed in, because ZOHOUser.currentUser is
     * forced non-null.
     */
    val currentUser: ZOHOUser
        get() = ZOHOUser.currentUser!!

    @JvmStatic
    @Throws(ZCException::class)
    fun getZohoUser(initializeUser: Boolean): ZOHOUser? = ZOHOUser.getUserObject(initializeUser)

    /**
     * If the user cannot be obtained, or is null, the method returns without touching the local
     * session. A failing token-delete request is only logged, and currentUser.logout() still runs
     * after it.
     */
    suspend fun logout(initalizeUser: Boolean) {
        val currentUser = try {
            getZohoUser(initalizeUser)
        } catch (zce: ZCException) {
            zce.printStackTrace()
            null
        } ?: return
        val pair = ZCURL.deleteAuthToken(currentUser.authToken!!)
        try {
            NetworkUtil.postURL(pair.url, pair.nvPair)
        } catch (zce: ZCException) {
            zce.printStackTrace()
        }
        currentUser.logout()
    }

    /**
     * Blocks the calling thread. isNetworkAvailable is passed to getSectionList as its forceReload
     * flag, so true asks for a network fetch and false allows a cached copy.
     */
    @JvmStatic
    fun getSectionListSync(zcApp: ZCApplication, isNetworkAvailable: Boolean): List<ZCSection> {
        return runBlocking {
            getSectionList(zcApp, isNetworkAvailable)
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getSectionList(ownerAppObject: ZCApplication, forceReload: Boolean):
        List<ZCSection> {
        return getSectionListV2(ownerAppObject, forceReload)
    }

    /**
     * The names are crossed: xmlCacheFile refers to the section-list JSON meta file and
     * jsonCacheFile to the other meta file, whose contents are parsed as XML. A fresh response is
     * always written to the JSON meta file.
     */
    @Throws(ZCException::class)
    private suspend fun getSectionListV2(ownerAppObject: ZCApplication, forceReload: Boolean):
        List<ZCSection> {
        val appLinkName: String = ownerAppObject.appLinkName!!
        val appOwner: String = ownerAppObject.appOwner!!
        val xmlCacheFile =
            ZCFileUtil.getSectionListMetaJSONFile(appOwner, appLinkName)
        val jsonCacheFile =
            ZCFileUtil.getSectionListMetaFile(appOwner, appLinkName)
        // The cache is only trusted in production, so in development or stage every call reaches
        // the network.
        val isSectionListCached = ownerAppObject.currentEnvironment ==
            ZCEnvironment.PRODUCTION
            && (jsonCacheFile.exists() || xmlCacheFile.exists())
        val pair = ZCURLNew.getSectionListURLV2(ownerAppObject)
        System.currentTimeMillis()
        var responseStr: String? = null
        var fromXML = false
        var sourceFile = false
        // Without network, a cached copy is used instead of calling the API
        if (forceReload || !isSectionListCached) {
            // A network-unavailable error is swallowed only when a production cache exists, which
            // leaves responseStr null so the cache branch below runs; any other error, or a
            // missing cache, is rethrown.
            try {
                responseStr = NetworkUtil
                    .postURLUsingGETMethod(pair, "Section List API")
            } catch (zce: ZCException) {
                if (!zce.isNetworkUnAvailableException ||
                    !isSectionListCached
                ) {
                    throw zce
                }
            }
        }
        // Reached when no fetch was made, the fetch was skipped after a network error, or the body
        // was empty. The older meta file is preferred and parsed as XML, otherwise the JSON meta
        // file is read, and sourceFile keeps the result from being written back.
        if (responseStr == null || responseStr.isEmpty()) {
            if (jsonCacheFile.exists()) {
                responseStr = readResponseFromFile(jsonCacheFile)
                fromXML = true
            } else {
                responseStr = readResponseFromFile(xmlCacheFile)
            }
            sourceFile = true
        }
        // With no usable cache either, a ZCException with code 2 carrying the section-list API
        // details is thrown.
        if (responseStr == null || responseStr.isEmpty()) {
            val errMsg =
                resourceString.getString("an_error_has_occured")
            val ex = ZCException(errMsg, 2, "")
            ex.setApiDetails("Fetch section list", pair.zcApi)
            throw ex
        }
        val sectionList: List<ZCSection>
        sectionList = if (fromXML) {
            val sectionListDocument = convertXMLStringToDocument(responseStr)
            XMLParserKt.parseForSectionList(sectionListDocument!!, ownerAppObject)
        } else {
            JSONParserNew.parseForSectionListV2(responseStr, ownerAppObject)
        }
        // Only a network response is cached, and only if the application allows caching. Both old
        // files are removed first, so the XML-format file disappears and later reads take the JSON
        // path.
        if (!sourceFile && ownerAppObject.isCachingAllowed) {
            if (xmlCacheFile.exists()) {
                xmlCacheFile.delete()
            }
            if (jsonCacheFile.exists()) {
                jsonCacheFile.delete()
            }
            writeResponseToFile(responseStr, xmlCacheFile)
        }
        return sectionList
    }

    @Throws(ZCException::class)
    suspend fun enableEditAccessToTheApplication(
        userName: String?,
        password: String?
    ) {
        // Sends the credentials with a POST. The parsed result is not returned, so only exceptions
        // from the request or the parser reach the caller.
        val pair = ZCURLNew.getEditAccessURLV2(userName, password)
        val responseStr = NetworkUtil.postURLUsingPostMethod(pair, "", null)
        JSONParserNew.parseEditAccessAPIResponse(responseStr)
    }

    /**
     * Decodes each element in place and returns the same list instance.
     */
    internal fun decodeValueList(values: MutableList<String>): MutableList<String> {
        for (i in 0 until values.size) {
            val decodedValue = decodeValue(values[i])
            if (decodedValue != null) {
                values[i] = decodedValue
            }
        }
        return values
    }

    /**
     * Drops every authtoken parameter, matched ignoring case, before rendering; for example, url
     * h/p with (AuthToken,x) and (a,1) gives h/p?a=1.
     */
    fun getURLStringForException(url: String, nvPairs: List<BasicNameValuePair>?): String {
        val list = ArrayList<BasicNameValuePair>()
        if (nvPairs != null) {
            for (nvPair in nvPairs) {
                if (!nvPair.name.equals("authtoken", ignoreCase = true)) {
                    list.add(nvPair)
                }
            }
        }
        return getURLString(url, list)
    }

    /**
     * Values are appended as they are, without encoding. Example: h/p with (a,1) and (b,2) gives
     * h/p?a=1&b=2, but h/p/ gives h/p/a=1&b=2 because no ? follows a trailing slash. A null or
     * empty list on h/p gives h/p?.
     */
    fun getURLString(url: String, nvPairs: List<BasicNameValuePair>?): String {
        val urlString = StringBuffer(url)
        if (!url.endsWith("/")) {
            urlString.append("?")
        }
        if (nvPairs != null) {
            for ((iterator, nvPair) in nvPairs.withIndex()) {
                urlString.append(nvPair.name)
                urlString.append("=")
                urlString.append(nvPair.value)
                if (iterator != nvPairs.size - 1) {
                    urlString.append("&")
                }
            }
        }
        return urlString.toString()
    }

    @JvmStatic
    fun convertDocumentToString(doc: Document?): String? {
        try {
            val domSource = DOMSource(doc)
            val writer = StringWriter()
            val result = StreamResult(writer)
            // The factory's default transformer copies the DOM unchanged; a TransformerException
            // is logged and null is returned.
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.transform(domSource, result)
            return writer.toString()
        } catch (e: TransformerException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun convertXMLStringToDocument(xmlString: String?): Document? {
        // Null input, or any configuration, SAX or IO error while parsing, returns null;
        // getSectionListV2 applies !! to this result.
        if (xmlString != null) {
            val factory = DocumentBuilderFactory.newInstance()
            try {
                val builder = factory.newDocumentBuilder()
                // External entities resolve to empty content
                builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                val `is` = InputSource(StringReader(xmlString))
                return builder.parse(`is`)
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }




    /**
     * Every line is ended again with a newline character, so the result always ends in one and
     * CRLF endings become LF. A missing or unreadable file is logged and gives null, and the
     * reader is closed in every case.
     */
    fun readResponseFromFile(file: File): String? {
        var reader: BufferedReader? = null
        try {

            reader = BufferedReader(FileReader(file))

            var line = reader.readLine()
            val stringBuilder = StringBuilder()
            while (line != null) {
                stringBuilder.append(line).append('\n')
                line = reader.readLine()
            }

            return stringBuilder.toString()

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return null
    }

    /**
     * The file is created first even when there is nothing to write. For null or empty input,
     * existing content stays, so the callers above delete the old file before writing. println
     * adds a line separator, and IO errors are only logged.
     */
    fun writeResponseToFile(response: String?, file: File) {
        try {
            if (!file.exists()) {
                file.createNewFile()
            }

            if (response == null || response.length == 0) return
            val pw = PrintWriter(file, "UTF-8")
            pw.println(response)
            pw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Forwards to registerUnRegisterPushNotificationV2 and passes accID as the account id used to
     * build the URL.
     */
    private suspend fun registerPushNotification(
            insId: String?, deviceToken: String?,
            action: String?,
            platform: String?,
            appId: String?,
            osVersion: String?,
            channel: String?,
            deviceModel: String?,
            isCodeSigned: Boolean,
            accID: String?
    ): String {
        return registerUnRegisterPushNotificationV2(insId, deviceToken, action, platform, appId, osVersion, channel, deviceModel, accID)

    }

    /**
     * register sends a POST and unregister a DELETE to the same URL with the same JSON body; any
     * other action throws a ZCException with code 2 before any request is made.
     */
    private suspend fun registerUnRegisterPushNotificationV2(
            insId: String?,
            deviceToken: String?,
            action: String?,
            platform: String?,
            appId: String?,
            osVersion: String?,
            channel: String?,
            deviceModel: String?,
            accId: String?
    ): String {

        var response: PostURLResponse? = null

        val postURL = ZCURLNew.getPushNotificationRegisterDeRegisterURLV2(accId)
        val jsonObject = ZCURLNew.getPushNotificationBodyJson(insId, deviceToken, platform, appId, osVersion, channel, deviceModel)

        if (action == "register") {
            response = NetworkUtil.postUrlHttpMethod(postURL, null, "POST", jsonObject.toString(), false)
        } else if (action == "unregister") {
            response = NetworkUtil.postUrlHttpMethod(postURL, null, "DELETE", jsonObject.toString(), false)
        } else {
            throw ZCException(resourceString.getString("an_error_has_occured"), 2, "")
        }
        // The result is success when the message is registered or unregistered, failure for any
        // other message, and an empty string when the body has no message key or is not JSON.
        // registerPushNotification compares the result with Success ignoring case.
        try {
            val responseString = response!!.response
            val jsonObjectResponse = JSONObject(responseString)
            if (jsonObjectResponse.has("message")) {
                val messageText = jsonObjectResponse.getString("message")
                if (messageText == "registered" || messageText == "unregistered") {
                    return "success"
                }
                return "failure"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * apply updates the in-memory preferences at once and writes the file in the background.
     */
    fun storeInsIdInPref(context: Context, insId: String?) {
        val preferences = context.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE)
        preferences.edit().putString("insId", insId).apply()
    }

    fun getInsIdFromPref(context: Context): String? {
        val preferences = context.getSharedPreferences("CreatorAppPref", Context.MODE_PRIVATE)
        return preferences.getString("insId", null)
    }

    /**
     * Stored in the Login preferences, while the install id lives in CreatorAppPref;
     * unRegisterPushNotification clears both.
     */
    fun storePushNotificationDeviceId(context: Context, registrationId: String) {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("RegistrationID", registrationId)
        editor.apply()
    }

    private fun getPushNotificationDeviceId(context: Context): String? {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)

        return sharedPreferences.getString("RegistrationID", null)
    }

    /**
     * isPushNotificationRegistered also requires the stored pushNotificationVersion to equal
     * CreatorNetworkUtil.NOTIFICATION_VERSION, and this method does not write that version.
     */
    fun storePushNotificationRegistered(context: Context, isRegister: Boolean) {
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("notificationReg", isRegister.toString())
        editor.apply()
    }

    /**
     * The flag is stored as text and read with toBoolean, so only true in any letter case counts;
     * storedVersion is -1 when no version was saved.
     */
    fun isPushNotificationRegistered(context: Context): Boolean {
        var isNotificationRegistered = false
        var storedVersion = 0
        val sharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)

        val registationStatus = sharedPreferences.getString("notificationReg", "false")
        isNotificationRegistered = registationStatus!!.toBoolean()

        storedVersion = sharedPreferences.getInt("pushNotificationVersion", -1)

        // A registration made under an older notification version counts as not registered
        if (isNotificationRegistered && storedVersion != CreatorNetworkUtil.NOTIFICATION_VERSION) {
            isNotificationRegistered = false
        }

        return isNotificationRegistered
    }

    /**
     * runBlocking holds the calling thread until registration finishes.
     */
    fun registerPushNotificationSync(
            context: Context,
            deviceToken: String,
            accountId: String?,
            install_id: String?
    ): Boolean = runBlocking {
        return@runBlocking registerPushNotification(
                context,
                deviceToken,
                accountId,
                install_id
        )
    }

    /**
     * Returns false when no user is signed in, on any exception (which is logged), and when the
     * server does not answer registered. The install id in the body comes from CreatorAppPref, or
     * from the server when absent, and is then stored. The installId argument is passed on as the
     * account id for the URL.
     */
    suspend fun registerPushNotification(
            context: Context,
            deviceToken: String?,
            accountId: String?,
            installId: String?
    ): Boolean {


        try {
            if (!ZOHOUser.isUserLoggedIn()) {
                return false
            }
            var insId = getInsIdFromPref(context)
            // An empty install id from the server is stored as well, and the next call fetches
            // again because the check treats empty like missing.
            if (insId.isNullOrEmpty()) {
                insId = getPushNotificationInstallIdForRegistration()
                storeInsIdInPref(context, insId)
            }

            // A second check after the suspending fetch: a sign-out during that fetch ends here
            // with false.
            if (!ZOHOUser.isUserLoggedIn()) {
                return false
            }

            val appId = context.packageName
            val osVersion = Build.VERSION.RELEASE
            val device = Build.BRAND + " " + Build.MODEL

            val status = registerPushNotification(
                    insId,
                    deviceToken,
                    "register",
                    "AND",
                    appId,
                    osVersion,
                    "CNS",
                    device,
                    isCodeSignedApp(),
                    installId
            )

            // Writing the version together with the flag is what lets isPushNotificationRegistered
            // reject a registration made under another NOTIFICATION_VERSION.
            if (status.equals("Success", ignoreCase = true)) {
                val sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString("notificationReg", "true")
                editor.putString("RegistrationID", deviceToken)
                editor.putInt(
                        "pushNotificationVersion",
                        CreatorNetworkUtil.NOTIFICATION_VERSION
                )
                editor.apply()
                return true
            }

        } catch (e: Exception) {
            Log.e("ZOHO Creator", e.message ?: "")
        }

        return false
    }

    
    /**
     * The preference file and key names below equal the literals used by the helpers above;
     * changing one side alone splits where the data is written and where it is read.
     */
    const val APPLICATION_NAME = "ZOHO Creator"
    private const val EXTERNAL_SHARED_PREF = "CreatorAppPref"
    private const val SHARED_PREF_NAME_FOR_ZC_APP = "Login"
    private const val INS_ID_KEY = "insId"
    private const val NOTIFICATION_REG_KEY = "notificationReg"
    private const val REGISTRATION_ID = "RegistrationID"
    private const val NOTIFICATION_DEBUG_BUILD_APPID_KEY = "NotificationDebugBuildAppId"
    private const val PUSH_NOTIFICATION_VERSION = "pushNotificationVersion"

    // The stored install id is always cleared, whether unregistering succeeds or not.
    suspend fun unRegisterPushNotification(context: Context,zuid: String) {
        // Unregistering is tried only when a current-version registration and a device token are
        // stored. The server result is not checked, and the Login keys are cleared afterwards
        // either way. Only ZCException is caught, so other exceptions reach the caller.
        try {
            if(isPushNotificationRegistered(context)) {
                val deviceIdInPref = getPushNotificationDeviceId(context)
                if (!deviceIdInPref.isNullOrEmpty()) {
                    var insId = getInsIdFromPref(context)
                    if (insId.isNullOrEmpty()) {
                        // A missing install id is fetched from the server first so the unregister
                        // body carries one.
                        insId = getPushNotificationInstallIdForRegistration()
                        storeInsIdInPref(context,insId)
                    }
                    val notificationDebugBuildAppId = context.getSharedPreferences(
                        SHARED_PREF_NAME_FOR_ZC_APP, 0
                    ).getString(NOTIFICATION_DEBUG_BUILD_APPID_KEY, null)
                    val packageName: String = context.packageName
                    val version: String = Build.VERSION.RELEASE
                    val deviceModel: String = Build.BRAND + " " + Build.MODEL
                    val deviceType = "AND"
                    registerPushNotification(
                        insId,
                        deviceIdInPref,
                        "unregister",
                        deviceType,
                        packageName,
                        version,
                        "CNS",
                        deviceModel,
                        isCodeSignedApp(),
                        zuid
                    )
                    val sp = context.getSharedPreferences(
                        SHARED_PREF_NAME_FOR_ZC_APP,
                        Context.MODE_PRIVATE
                    )
                    val ed = sp.edit()
                    ed.remove(NOTIFICATION_REG_KEY)
                    ed.remove(REGISTRATION_ID)
                    ed.remove(NOTIFICATION_DEBUG_BUILD_APPID_KEY)
                    ed.remove(PUSH_NOTIFICATION_VERSION)
                    ed.apply()
                }
            }
        } catch (zce: ZCException) {
            Log.e(APPLICATION_NAME, zce.message)
        } finally {
            context.getSharedPreferences(EXTERNAL_SHARED_PREF, 0).edit().remove(INS_ID_KEY).apply()
        }
    }

    /**
     * Only activeComponents[0] is sent, so the returned map has at most one entry, keyed by its
     * link name, and an empty list throws IndexOutOfBoundsException. enable posts and disable
     * deletes on the same URL, and any other option throws a ZCException with code 2.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun enablePushNotificationForReport(activeComponents: List<ZCComponent>, currentApplication: ZCApplication, pushNotificationOption: String): HashMap<String,Boolean> {
        return enablePushNotificationForReportV2(currentApplication,activeComponents,pushNotificationOption)
    }

    @Throws(ZCException::class)
    private suspend fun enablePushNotificationForReportV2(currentApplication: ZCApplication, activeComponents: List<ZCComponent>, pushNotificationOption: String): HashMap<String,Boolean> {
        val urlString = ZCURLNew.getEnableDisablePushNotificationForReportURLV2(currentApplication,activeComponents[0].componentLinkName)
        val result = HashMap<String,Boolean>()
        when (pushNotificationOption) {
            "enable" -> {
                val message = ""
                val responseJSON = NetworkUtil.postURLUsingPostMethod(urlString, message)
                val responseString = JSONParserNew.parsePushNotificationEnableResponseForReport(responseJSON)
                result[activeComponents[0].componentLinkName] = responseString
            }
            "disable" -> {
                val message = ""
                val responseJSON = NetworkUtil.postURLUsingDeleteMethod(urlString, message)
                val responseString = JSONParserNew.parsePushNotificationDisableResponseForReport(responseJSON)
                result[activeComponents[0].componentLinkName] = responseString
            }
            else -> {
                throw ZCException(resourceString.getString("an_error_has_occured"), 2)
            }
        }
        return result
    }
    suspend fun getNotificationCount(forRefresh:Boolean):Int {
        // In the individual-app flow (a code-signed app) the count is scoped to
        // currentApplication, which must then be set or !! throws; otherwise null asks for every
        // application.
        var currentApplication=if(isIndividualAppFlow()){this.currentApplication!!}else{null}
        return daggerAppComponent.getNotificationRepository().getNotificationCount(currentApplication)
    }

    suspend fun updateNotificationCount():Boolean {
        val currentApplication: ZCApplication?= if (isIndividualAppFlow()) {
            this.currentApplication!!
        } else {
            null
        }
        return daggerAppComponent.getNotificationRepository().updateNotificationCount(currentApplication)
    }
    suspend fun getNotificationListNew(searchString:String?,notificationFilter: NotificationFilter?): ZCNotificationListInfo {
        var workSpaceId: String? = null
        var applicationId: String? = null
        // Scoped by workspace and application ids only in the individual-app flow; otherwise both
        // stay null.
        if (isIndividualAppFlow()) {
            workSpaceId = this.currentApplication!!.workspaceId
            applicationId = this.currentApplication!!.applicationID
        }
        return daggerAppComponent.getNotificationRepository()
            .getNotificationList(workSpaceId,applicationId,searchString,notificationFilter)
    }
    suspend fun getNotificationDetails(notificationId:String?,category: ZCNotificationCategory):ZCAbstractNotificationDetail {
        var currentApplication: ZCApplication?= if (isIndividualAppFlow()) {
            this.currentApplication!!
        } else {
            null
        }
        return daggerAppComponent.getNotificationRepository().getNotificationDetails(currentApplication,notificationId,category)
    }

    suspend fun getNotificationAppListFilter():List<NotificationAppFilter>{
        return daggerAppComponent.getNotificationRepository().getNotificationFilters()
    }
    suspend fun markAllNotificationAsRead():Boolean{
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!

        }else{
            currentApplication=null
        }
        return daggerAppComponent.getNotificationRepository().markAllNotificationAsRead(currentApplication)
    }
    suspend fun markReadOrUnReadNotification(zcNotification: ZCNotification) :Boolean{
        // The status is captured before the call. After a successful call isRead is flipped, so a
        // read notification becomes unread, and on failure it is left unchanged.
        val requiredStatus=zcNotification.isRead
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!

        }else{
            currentApplication=null
        }
        val status =  daggerAppComponent.getNotificationRepository().markNotificationReadOrUnRead(currentApplication,zcNotification)
        if(status)
            zcNotification.isRead=!requiredStatus
        return status
    }
    suspend fun clearNotification(zcNotification: ZCNotification):Boolean{
        val currentApplication: ZCApplication?
        if (isIndividualAppFlow()) {
            currentApplication=this.currentApplication!!
        }else{
            currentApplication=null
        }
        return daggerAppComponent.getNotificationRepository().markClearNotification(currentApplication,zcNotification)
    }
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getPushNotificationInstallIdForRegistration(): String {
        // The V2 lookup returns an empty string rather than null when the parser finds no id.
        return getPushNotificationInstallIdForRegistrationV2()
    }






    /**
     * Blocking variant of [getApplicationList].
     * */
    @JvmStatic
    @JvmOverloads
    @JvmName("getApplicationListSync")
    @Throws(ZCException::class)
    fun getApplicationListSync(
        fetchFromCache: Boolean = false
    ): List<ZCApplication?> {
        // runBlocking keeps the calling thread waiting for the suspend variant.
        return runBlocking {
            getApplicationList(fetchFromCache)
        }
    }

    /**
     * JvmSynthetic hides this suspend overload from Java, which calls getApplicationListSync
     * instead; the workspace passed on is null.
     */
    @JvmStatic
    @JvmName("getApplicationList")
    @JvmSynthetic
    suspend fun getApplicationList(
        fetchFromCache: Boolean = false
    ):List<ZCApplication?> {
        return getApplicationListRevamped(null, fetchFromCache)
    }

    /**
     * Fetches the application list for the given [workSpace].
     */
    @JvmStatic
    @JvmName("getApplicationList")
    @JvmSynthetic
    suspend fun getApplicationList(
        workSpace: ZCWorkSpace?, fetchFromCache: Boolean
    ): List<ZCApplication?> {
        return getApplicationListRevamped(workSpace, fetchFromCache)
    }

    suspend fun getZohoUserObjectRevamped(fetchFromCache: Boolean): ZOHOUser {
        // The repository is called with the negation of fetchFromCache.
        return daggerAppComponent.getUserRepository().getZohoUser(!fetchFromCache)
    }

    @JvmSynthetic
    suspend fun getApplicationListRevamped(
        workSpace: ZCWorkSpace?, fetchFromCache: Boolean): List<ZCApplication?> {
        // A null list from the repository becomes a ZCException with code 2, while an empty list
        // is returned as is.
        return daggerAppComponent.getZCAppRepository().getApplicationList(workSpace, fetchFromCache)
                ?: throw ZCException(
                    resourceString.getString("an_error_has_occured"),
                    2, "App List is empty")
    }

    /**
     * These accessors hand out repositories from the shared Dagger component.
     */
    fun getWorkSpaceRepository() = daggerAppComponent.getWorkSpaceRepository()

    fun getZCAppRepository() = daggerAppComponent.getZCAppRepository()

    fun getFontInfoRepository() = daggerAppComponent.getFontInfoRepository()

    private suspend fun getPortalDetailsResponseV2(hostName: String): ZCPortal {
        var tempHostName: String = hostName
        if (!tempHostName.startsWith("https://") && !tempHostName.startsWith("http://")) {
            tempHostName = "https://$tempHostName"
        }
        return NetworkUtil.postURLUsingGETMethod(ZCURLNew.getPortalDetailsV2(tempHostName), "Portal Details API").let {
            JSONParserNew.parsePortalDetailsV2(hostName, it)
        }
    }

    @JvmSynthetic
    suspend fun getPortalDetailsNew(hostName: String): ZCPortal{
        return getPortalDetailsResponseV2(hostName)
    }

    @JvmSynthetic
    private suspend fun getPushNotificationInstallIdForRegistrationV2(): String{
        // Asks the server for a new install id with an empty POST body.
        val installIdURL = ZCURLNew.pushNotificationInstallIdURLV2
        val response = NetworkUtil.postURLUsingPostMethod(installIdURL, "")
        val installId = JSONParserNew.parseGetInstallIdResponseV2(response)

        return installId ?: ""
    }

    /**
     * Returns true when the smaller side of the screen is at least 590dp.
     */
    fun isTablet(context: Context): Boolean {
        val point = Point()
        val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealSize(point)
        } else {
            defaultDisplay.getSize(point)
        }
        // On API 17 and above the real size includes the system bars. Example: 1200 by 1920 pixels
        // at density 2.0 gives 600 dp, a tablet, while 1080 by 2400 at 2.625 gives about 411 dp, a
        // phone.
        return Math.min(point.x, point.y) / context.resources.displayMetrics.density >= 590f
    }

    /**
     * Sets the custom message to use when the portal is down, rather than the default.
     * @param portalDownMsg is the message which needs to be displayed when portal is down.
     * */
    fun setCustomerPortalDownMsg(portalDownMsg: String) {
        // isPortalDown compares messageString against the value set here.
        this.portalDownMsg = portalDownMsg
    }

    /**
     * All the analytics and feedback helpers below do nothing when mobileInterface is null. This
     * name and the two-argument addJAnalyticsNonFatalException reach the same interface method.
     */
    fun addJAnalyticsNonFatelException(customMsgToAppend: String, exception: Throwable) {
        mobileInterface?.addJAnalyticsNonFatelException(customMsgToAppend, exception)
    }

    fun addJAnalyticsEvent(eventId: Int) {
        mobileInterface?.addJAnalyticsEvent(eventId)
    }

    fun addJAnalyticsEvent(eventId: Int, properties: HashMap<String, String>?) {
        mobileInterface?.addJAnalyticsEvent(eventId, properties)
    }

    fun addJAnalyticsNonFatalException(customMsgToAppend: String, throwable: Throwable) {
        mobileInterface?.addJAnalyticsNonFatelException(customMsgToAppend, throwable)
    }

    fun addJAnalyticsNonFatalException(customMsgToAppend: String, throwable: Throwable, customProperty: JSONObject) {
        mobileInterface?.addJAnalyticsNonFatalException(customMsgToAppend, throwable, customProperty)
    }

    /**
     * With no mobileInterface the callback is never invoked, so a caller waiting on it gets no
     * result.
     */
    fun reportError(context: Context, feedbackMessage: String, attachLogs: Boolean, logsUriList: List<Uri>,
                    successCallback: TaskStatusCallback) {
        mobileInterface?.reportError(context, feedbackMessage, attachLogs, logsUriList, successCallback)
    }

    fun submitFeedback(context: Context, feedbackMessage: String, attachLogs: Boolean, attachScreenshots: Boolean,
                       logsUriList: List<Uri>, successCallback: TaskStatusCallback) {
        mobileInterface?.submitFeedback(context, feedbackMessage, attachLogs, attachScreenshots, logsUriList, successCallback)
    }

    @JvmSynthetic
    @Throws(ZCException::class)
    suspend fun installGalleryApp(gitUrl: String?, scopeName: String?): HashMap<String, String>{
        // A null or empty gitUrl fails before any request with a ZCException code 5 whose detail
        // text reads Invalid Login UserName.
        if (gitUrl == null || gitUrl.isEmpty()) {
            throw ZCException(
                resourceString.getString("an_error_has_occured"),
                5, "Invalid Login UserName")
        }
        val zcAPI = ZCURL.getGalleryAppInstallURL(gitUrl, scopeName) //inputting scope name that is the install name
        val response = NetworkUtil.postURL(zcAPI.url, zcAPI.nvPair)
        val returnMap = JSONParserKt.parseForGalleryAppInstallation(response)
        // An absent or empty result map counts as failure; the detail text records both inputs,
        // and the exception carries the install API details.
        if (returnMap == null || returnMap.size == 0) {
            val detailedMessage = "LoginUserName:$gitUrl, InstallationApp:$scopeName"
            val zcException = ZCException(
                resourceString.getString("an_error_has_occured"),
                2, detailedMessage)
            zcException.setApiDetails("Install Gallery app", zcAPI.zcApi)
            throw zcException
        }
        return returnMap
    }

    @JvmName("isGalleryAppInstalledSync")
    @Throws(ZCException::class)
    fun isGalleryAppInstalledSync(loginUserName: String, taskID: String): Boolean {
        // Blocks the calling thread; loginUserName and taskID become the gitUrl and scopeName of
        // isGalleryAppInstalled.
        return runBlocking {
            isGalleryAppInstalled(loginUserName, taskID)
        }
    }

    @JvmOverloads
    @JvmName("isGalleryAppInstalled")
    @JvmSynthetic
    @Throws(ZCException::class)
    suspend fun isGalleryAppInstalled(gitUrl: String?, scopeName: String?): Boolean{
        val installedAppLinkNames = getGalleryAppInstalledAppLinkName(gitUrl, scopeName)
        // A non-empty ERROR entry becomes a ZCException with that text. Otherwise the app counts
        // as installed exactly when APP_LINK_NAME is present. The map must be non-null, since it
        // is forced with !!.
        if (installedAppLinkNames!!["ERROR"] != null
            && installedAppLinkNames["ERROR"]!!.isNotEmpty()) {
            throw ZCException(resourceString.getString("an_error_has_occured"),
                2, installedAppLinkNames["ERROR"]!!)
        }
        return installedAppLinkNames["APP_LINK_NAME"] != null
    }


    // Scope: public
    @Throws(ZCException::class)
    suspend fun getGalleryAppInstalledAppLinkName(userName: String?, appLinkName: String?): HashMap<String, String> {

        // A null or empty userName gives a ZCException code 5 before any request, the same rule as
        // in installGalleryApp.
        if (userName == null || userName.isEmpty()) {
            val errorMessage = resourceString.getString("an_error_has_occured")
            throw ZCException(errorMessage, 5, "Invalid Login UserName")
        }

        val url = ZCURL.getGalleryAppInstallationCheckURL(userName, appLinkName)

        val jsonString = NetworkUtil.postURL(url.url, url.nvPair)
        return JSONParserKt.parseForCheckGalleryAppInstallation(jsonString)
    }
    // Scope: package
    internal fun getFileToCachePage(pageComponent: ZCComponent): File {
        // Makes sure the page-cache directory exists under the user's private directory, then
        // returns the meta file path from ZCFileUtil; the file itself is not created here.
        val file = File(ZCFileUtil.userPrivateDirectory, "page-cache")

        if (!file.exists()) {
            file.mkdir()
        }

        return ZCFileUtil.getPageCacheMetaFile(pageComponent.appOwner, pageComponent.appLinkName, pageComponent.componentLinkName)
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class, JSONException::class)
    suspend fun getApprovalTaskList(application: ZCApplication, filter: String?, sortBy: String?, fromIndex: Int, limit: Int): HashMap<String, Any> {
        // fromIndex and limit page the list on the server, and the parser also needs the app's
        // link name and owner, which must be non-null.
        val pair = ZCURL.getApprovalTasksListURL(application, filter, sortBy, fromIndex, limit)
        val postResponse = NetworkUtil.postURLUsingGETMethod(pair, "approvalAPI")

        return JSONParserKt.parseApprovalListJSON(postResponse, application.appLinkName!!, application.appOwner!!)
    }

    // Operator codes allowed for each kind of field
    fun isValidOperator(fieldType: ZCFieldType, operator: Int): Boolean {
        // The checks run in order: number and auto-number types, decision check box, date and
        // date-time (delegated to ZCCondition), media, then all other types. The named types are
        // compared by their text form. Example: operator 20 is accepted for a number field but
        // rejected for a text field, and 29 and 30 pass for number, media and other types.
        if (ZCFieldType.isNumberField(fieldType) || fieldType.toString() == "AUTO NUMBER") {
            return operator == 18 || operator == 19 ||
                    operator == 29 || operator == 30 || operator == 20 ||
                    operator == 21 || operator == 22 || operator == 23 ||
                    operator == 58
        } else if (fieldType.toString() == "DECISION CHECK BOX") {
            return operator == 49 || operator == 50
        } else if (fieldType.toString() == "DATE" || fieldType.toString() == "DATE TIME") {
            return ZCCondition.isDateOperator(operator)
        } else if (ZCFieldType.isMediaField(fieldType)) {
            return operator == 29 || operator == 30
        } else {
            return operator == 18 || operator == 19 ||
                    operator == 29 || operator == 30 ||
                    operator == 24 || operator == 25 ||
                    operator == 28 || operator == 26 ||
                    operator == 27
        }
    }

    // Scope: public
    @JvmStatic
    fun isCreatorLiveUrl(urlString: String): Boolean {
        // With a portal configured, the URL's host must equal the creator server domain or be a
        // subdomain of it. Otherwise the host is matched exactly, then against the two live
        // variants, then by the general creator-host pattern, and a URL with no host text returns
        // false.
        if (portalID != 0L) {
            return isHostOfDomain(getDomainFromUrl(urlString), ZCURL.getCreatorServerURLWithoutPrefix())
        }
        val currentDomain = getDomainFromUrl(urlString)
        if (currentDomain.isBlank()) {
            return false
        }
        val domainWithoutPrefix = ZCURL.getCreatorServerURLWithoutPrefix()
        if (domainWithoutPrefix == currentDomain) {
            return true
        }
        val serverDomains = getLiveServerDomains(domainWithoutPrefix)
        if (serverDomains.contains(currentDomain)) {
            return true
        }
        return isCreatorServerDomain(currentDomain)
    }

    fun isLiveServerDomainOfCurrentServer(urlDomain: String): Boolean {
        // True only when urlDomain equals one of the two live variants of the current creator
        // server; the server domain itself does not count.
        val domainWithoutPrefix = ZCURL.getCreatorServerURLWithoutPrefix()
        val serverDomains = getLiveServerDomains(domainWithoutPrefix)
        return serverDomains.contains(urlDomain)
    }

    fun getDomainFromUrl(urlString: String): String {
        val startProtocolPosition = urlString.indexOf("://")
        val startIndexDomain = if (startProtocolPosition == -1) {
            0
        } else {
            startProtocolPosition + 3
        }
        val domainTerminalIndex = urlString.indexOf("/", startIndexDomain)
        val queryTerminalIndex = urlString.indexOf("#", startIndexDomain)
        val pathTerminalIndex = urlString.indexOf("?", startIndexDomain)
        val terminalIndex = if ((domainTerminalIndex == -1) || ((queryTerminalIndex != -1) && (queryTerminalIndex < domainTerminalIndex))) {
            queryTerminalIndex
        } else {
            domainTerminalIndex
        }
        val endingIndex = if ((terminalIndex == -1) || ((pathTerminalIndex != -1) && (pathTerminalIndex < terminalIndex))) {
            pathTerminalIndex
        } else {
            terminalIndex
        }
        if (endingIndex != -1) {
            return urlString.substring(startIndexDomain, endingIndex)
        }
        return urlString.substring(startIndexDomain)
    }

    fun getDomainNameIfUrlIsCreatorUrl(urlString: String): String? {
        // Null means the URL is not a creator live URL as decided by isCreatorLiveUrl.
        return if (isCreatorLiveUrl(urlString)) {
            getDomainFromUrl(urlString)
        } else {
            null
        }
    }

    private fun isCreatorSupportedZohoDC(dcSuffix: String): Boolean {
        // The suffix is everything after the second dot, with a leading dot added, so a host with
        // labels a.b.com.au is checked as .com.au.
        return when (dcSuffix) {
            ".in" -> true
            ".com" -> true
            ".com.au" -> true
            ".eu" -> true
            ".jp" -> true
            ".com.cn" -> true
            else-> false
        }
    }

    private fun isSupportedCreatorServers(serverName: String, serverNameWithoutApp: Boolean): Boolean {
        // The flag picks the label set: true checks first labels of the separate app hosts, such
        // as app or qaapp, and false checks service names, such as creator or creatorqa.
        return if (serverNameWithoutApp) {
            when (serverName) {
                "app" -> true
                "iapp" -> true
                "preapp" -> true
                "debugapp" -> true
                "performanceapp" -> true
                "integapp" -> true
                "qaapp" -> true
                "labapp" -> true
                else -> false
            }
        } else {
            when (serverName) {
                "creator" -> true
                "precreator" -> true
                "icreator" -> true
                "creatordebug" -> true
                "creatorperformance" -> true
                "creatorinteg" -> true
                "creatorqa" -> true
                "creatorlab" -> true
                "creatorplatform" -> true
                else -> false
            }
        }
    }

    private fun getLiveServerDomains(domain: String): List<String> {
        // Only hosts whose parent label is zoho or localzoho, and whose first label does not end
        // in app, get variants. Example: creator.zoho.DC gives creatorapp.zoho.DC and
        // app.zohocreator.DC. replace changes every occurrence, so icreator.zoho.DC gives
        // icreatorapp.zoho.DC and iapp.zohocreator.DC.
        if (isCreatorServerDomain(domain)) {
            val splittedDomain = domain.split(".", limit = 3)
            // Fewer than two labels gives no variants; the return inside the lambda leaves the
            // whole function.
            val parentDomain = splittedDomain.getOrElse(1) { return emptyList() }
            if (parentDomain == "zoho" || parentDomain == "localzoho") {
                val subDomain = splittedDomain[0]
                if (subDomain.endsWith("app")) {
                    return emptyList()
                }
                val replacedUrls = ArrayList<String>()
                replacedUrls.add(domain.replace("creator", "creatorapp"))
                replacedUrls.add(domain.replace("creator", "app").replace("zoho", "zohocreator"))
                return replacedUrls
            }
        }
        return emptyList()
    }

    private fun isCreatorServerDomain(domain: String): Boolean {
        // The host is split into at most three parts, so the third keeps all remaining labels as
        // the data-centre suffix, and fewer than three parts fail. Under zoho or localzoho a
        // trailing app is cut from the first label before the service names are checked, so
        // creatorqaapp is checked as creatorqa. Under zohocreator or localzohocreator the first
        // label must be one of the app names.
        val splittedDomain = domain.split(".", limit = 3)
        if (splittedDomain.size < 3) {
            return false
        }
        val dc = "." + splittedDomain[2]
        if (!isCreatorSupportedZohoDC(dc)) {
            return false
        }
        val parentDomain = splittedDomain[1]
        when (parentDomain) {
            "zoho", "localzoho" -> {
                var childDomain = splittedDomain[0]
                if (childDomain.endsWith("app")) {
                    childDomain = childDomain.substring(0, childDomain.length - 3)
                }
                return isSupportedCreatorServers(childDomain, false)
            }
            "zohocreator", "localzohocreator" -> {
                val childDomain = splittedDomain[0]
                return isSupportedCreatorServers(childDomain, true)
            }
            else -> return false
        }
    }

    @JvmStatic
    fun isCreatorExportUrl(urlString: String): Boolean {
        // With a portal, the host must sit under the creator server domain, as in
        // isCreatorLiveUrl; otherwise it must be under one of the export hosts.
        if (portalID != 0L) {
          return isHostOfDomain(getDomainFromUrl(urlString), ZCURL.getCreatorServerURLWithoutPrefix())
        }
        return isCreatorExportHost(getDomainFromUrl(urlString))
    }

    @JvmStatic
    fun isCreatorExportUrl(url: URL): Boolean {
        // URL.host is already free of scheme, path and port, unlike the text taken by the String
        // overload.
        if (portalID != 0L) {
            return isHostOfDomain(url.host, ZCURL.getCreatorServerURLWithoutPrefix())
        }
        return isCreatorExportHost(url.host)
    }

    private fun isHostOfDomain(host: String?, domain: String?): Boolean {
        if (host.isNullOrBlank() || domain.isNullOrBlank()) {
            return false
        }
        val hostName = host.substringAfterLast('@').substringBefore(':').lowercase()
        val domainName = domain.substringBefore(':').lowercase()
        if (hostName.isEmpty() || domainName.isEmpty()) {
            return false
        }
        return hostName == domainName || hostName.endsWith(".$domainName")
    }

    private fun isCreatorExportHost(host: String?): Boolean {
        // Accepts the export domain itself, its variants with .au or .cn appended, and any
        // subdomain of these.
        val exportDomain = "creatorexport.zoho.com"
        return listOf("", ".au", ".cn").any { isHostOfDomain(host, exportDomain + it) }
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getApprovalDetails(targetApplication: ZCApplication, recordId: String?, approvalId: String?, stageId: String?): ZCRecordApprovalElement {
        // A null parse result becomes a ZCException code 2. Its detail includes the request URL
        // without authtoken parameters, and the API details are attached before it is thrown.
        val url = ZCURL.getApprovalDetailsUrl(targetApplication, recordId, approvalId, stageId)
        val postResponse = NetworkUtil.postURLUsingGETMethod(url, "approvalDetailsAPI")
        return JSONParserKt.parseForRecordApprovalElement(postResponse) ?: throw ZCException(resourceString.getString("an_error_has_occured"), 2, resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(url.url, url.nvPair)).apply {
            setApiDetails("Get approval details", url.zcApi)
        }
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun approvalActionOnRecord(targetApplication: ZCApplication, recordId: String?, approvalId: String?, stageId: String?, action: String?): ZCActionResult {
        // The action is sent with a GET request, and the parsed action result is returned as is.
        val url = ZCURL.getApprovalActionUrl(targetApplication, recordId, approvalId, stageId, action)
        val postResponse = NetworkUtil.postURLUsingGETMethod(url, "approvalActionAPI")
        return JSONParserKt.parseForApprovalFunctionReturnValues(postResponse)
    }

    // Scope: public
    @Throws(ZCException::class)
    suspend fun getAuthtokenForAutomation(username: String?, currentLocation: String?, headers: List<BasicNameValuePair>?): String {
        val url = ZCURL.getAutomationAuthtokenUrl(username, currentLocation, headers)
        // Sends a GET with the caller's headers. The raw response body is the token, and an empty
        // body throws a ZCException code 2.
        val postRequestResponse = NetworkUtil.postUrlHttpMethod(url, "automationAuthtokenAPI", "GET", null, true)
        val authToken = postRequestResponse.response
        if (authToken.isEmpty()) {
            throw ZCException(resourceString.getString("an_error_has_occured"), 2, "Automation token is empty")
        }
        return authToken
    }




    fun splitUrl(url: String?):Array<String> {
        // Example: a/b/c?x=1/2 is cut after the ?; the part a/b/c? splits into a, b and c?, and
        // the rest x=1/2 is appended, giving a, b and c?x=1/2. A ? wins over an earlier =. Without
        // either character the text is split on / with trailing empty parts dropped, and null or
        // empty input gives one empty string.
        if(url == null || url.isEmpty()){
            return arrayOf("")
        }
        var index = url.indexOf("?")
        val equalSymbol = url.indexOf("=")
        if (index == -1 && equalSymbol == -1) {
            return url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        } else {
            index = if (index == -1) {
                equalSymbol
            } else {
                index
            }
            // The part after the first '?' or '=' is kept whole and appended to the last path segment
            val additionalData = url.substring(index + 1)
            val stringArray =
                url.substring(0, index + 1).split("/".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            if (stringArray.isNotEmpty()) {
                stringArray[stringArray.size - 1] = stringArray[stringArray.size - 1] + additionalData
            }
            return stringArray
        }
    }
    @Throws(ZCException::class, InterruptedException::class)
    fun getZCResponseForAppInviteSync(zcForm: ZCForm, referralCode: String): ZCActionResult
    {
        // Blocks the calling thread until the invite call returns.
        return runBlocking{
            getZCResponseForAppInvite(zcForm,referralCode)
        }
    }

    @Throws(ZCException::class)
    suspend  fun getZCResponseForAppInvite(zcForm: ZCForm, referralCode: String): ZCActionResult {

        // Clicks a fixed app invite form button with the referral code, using the portal's app
        // link name and sharer; both must be non-null or !! throws. zcForm only serves to parse
        // the response.
        val params = ArrayList<BasicNameValuePair>()

        params.add(
            BasicNameValuePair(
                "Referral_Code", referralCode
            )
        )

        var response = FormAPI.V1.buttonOnClick(
            portalAppLinkName!!,
            "zc_app_invite_form",
            "apply_referral_code",
            portalSharedBy!!,
            params
        )

        var actionResult =
            ZOHOCreatorFormUtil.parseResponseDocumentForJSONString(response, zcForm)
        return actionResult
    }

    fun setCustomSocketFactoryIfRequired() {
        // Without force, the default factory is replaced only when it is not already a
        // CustomSocketFactory, so repeated calls install it once.
        setCustomSocketFactoryIfRequired(false)
    }

    /**
     * HttpsURLConnection.setDefaultSSLSocketFactory is process-wide and affects connections
     * created afterwards; if creating the factory fails, the error is logged and the previous
     * default stays.
     */
    fun setCustomSocketFactoryIfRequired(setForcefully: Boolean) {
        try {
            if (setForcefully || HttpsURLConnection.getDefaultSSLSocketFactory() !is CustomSocketFactory) {
                HttpsURLConnection.setDefaultSSLSocketFactory(CustomSocketFactory())
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        }

    }

    fun interceptHttpConnectionObject(urlConnection:URLConnection)
    {
        // Affects only this connection, and only when buildConfiguration enables the consent-based
        // SSL handling; the factory is tied to the connection's host.
        if(buildConfiguration.bypassSSLErrorWithConsent && urlConnection is HttpsURLConnection) {
            urlConnection.sslSocketFactory = CustomSocketFactory(urlConnection.getURL().getHost())
        }
    }

    @JvmStatic
    fun toggleCreatorDomainForCNServer(enable : Boolean)
    {
        // The .cn state is read from the creator domain only, and the accounts domain is changed
        // in step, so both must carry or lack the suffix together. Example: enabling turns D into
        // D.cn and A into A.cn, and disabling cuts the last three characters from both.
        if (enable)
        {
            if (!defaultCreatorDomain.contains(".cn")) {
                setDefaultCreatorDomain(defaultCreatorDomain+ ".cn")
                setDefaultAccountsDomain(defaultAccountsDomain + ".cn")
            }
        }
        else
        {
            if (defaultCreatorDomain.contains(".cn"))
            {
                setDefaultCreatorDomain(defaultCreatorDomain.substring(0, defaultCreatorDomain.length - 3))
                setDefaultAccountsDomain(defaultAccountsDomain.substring(0, defaultAccountsDomain.length - 3))
            }
        }
    }

    @Throws(ZCException::class)
    suspend fun getAppDetailsForBookingsService(useCachedResponse: Boolean): ZCApplication {
        // Fetches from the network unless useCachedResponse is true and the cache file exists.
        // Both paths parse the same way and set themeColor to 10. A null result becomes
        // ZCException code 11 when the body contains an html tag and code 2 otherwise. Only a
        // successful network response replaces the cache file, and a failed cache read parses an
        // empty string and ends in the code 2 error.
        var bookingsAppDetailsFile: File = ZCFileUtil.bookingsAppDetailsFile
        var appDetailsURL: URLPair = ZCURL.getUserInfoForAppServiceUrl(true)
        var appDetailsResponse: String

        if (!useCachedResponse || !bookingsAppDetailsFile.exists()) {

            appDetailsResponse = NetworkUtil.postURLUsingGETMethod(
                appDetailsURL,
                "Bookings appdetails api"
            )
            var zcApp: ZCApplication? = JSONParserKt.parseAppDetailsForAppService(appDetailsResponse)
            zcApp?.themeColor = 10

            if (zcApp == null) {
                if (appDetailsResponse.contains("<html") || appDetailsResponse.contains("<HTML")) {
                    var zcException: ZCException = ZCException(
                        resourceString.getString("an_error_has_occured"),
                        11,
                        "Error occured while fetching app details for bookings service."
                    )
                    zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                    throw zcException
                } else {
                    var zcException = ZCException(
                        resourceString.getString("an_error_has_occured"),
                        2,
                        "Error occured while fetching app details for bookings service."
                    )
                    zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                    throw zcException
                }
            }

            if (bookingsAppDetailsFile.exists()) {
                bookingsAppDetailsFile.delete()
            }

            writeResponseToFile(appDetailsResponse, bookingsAppDetailsFile)

            return zcApp
        } else {
            appDetailsResponse = readResponseFromFile(bookingsAppDetailsFile) ?: ""
        }

        var zcApp: ZCApplication? = JSONParserKt.parseAppDetailsForAppService(appDetailsResponse)
        zcApp?.themeColor = 10

        if (zcApp == null) {
            if (appDetailsResponse.contains("<html") || appDetailsResponse.contains("<HTML")) {
                var zcException: ZCException = ZCException(
                    resourceString.getString("an_error_has_occured"),
                    11,
                    "Error occured while fetching app details for bookings service."
                )
                zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                throw zcException
            } else {
                var zcException = ZCException(
                    resourceString.getString("an_error_has_occured"),
                    2,
                    "Error occured while fetching app details for bookings service."
                )
                zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                throw zcException
            }

        }

        return zcApp
    }

    internal fun getPortalDomainFromPortalURL(url : String) : String
    {
        var portalURL = url
        var patternString: String

        if(portalURL.startsWith("https://") || portalURL.startsWith("http://"))
        {
            if (portalURL.startsWith("https://") && portalURL.length > 8)
            {
                portalURL = portalURL.substring(8)
            }
            else if (!portalURL.startsWith("http://") || portalURL.length <= 7)
            {
                return ""
            }
            else
            {
                portalURL = portalURL.substring(7)
            }
        }

        if (portalURL.contains("/portal/"))
        {
            portalURL = portalURL.substring(0, portalURL.indexOf("/portal/"))
        }
        else if (portalURL != "/")
        {
            patternString = "/"
            val tokens = portalURL.split(patternString.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            portalURL = tokens[0]
        }

        return portalURL
    }

    //------------------------------------------------------------------------------------------------------------------------
    //                                        Currency Helpers
    //------------------------------------------------------------------------------------------------------------------------

    fun anyFormatToRawData(currencyValue: String?, initialCurrencyFormat: Int): String {

        // The order of checks matters: the raw pattern first, then the initial format, then
        // formats 1, 3, 5 and 4, each skipped when it equals the initial one, so format 2 is only
        // tried as the initial format. The first match strips that format's thousand separator and
        // turns its decimal separator into a dot. Example: 1.234 under format 4 already matches
        // the raw pattern and comes back unchanged. Text that matches nothing gives an empty
        // string.
        if (currencyValue == null || currencyValue.length == 0) {
            return ""
        }

        // 1 not matter what the format is if the value matches expected raw data pattern then no change.
        if (currencyValue.matches(getRegexForCurrencyFormat(0).toRegex())) {
            return currencyValue
        } else if (initialCurrencyFormat != 0 && currencyValue.matches(getRegexForCurrencyFormat(initialCurrencyFormat).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(initialCurrencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(initialCurrencyFormat), ".")
        } else if (initialCurrencyFormat != 1 && currencyValue.matches(getRegexForCurrencyFormat(1).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(1), "").replace(ZCField.getDecimalSeparatorForFormat(1), ".")
        } else if (initialCurrencyFormat != 3 && currencyValue.matches(getRegexForCurrencyFormat(3).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(3), "").replace(ZCField.getDecimalSeparatorForFormat(3), ".")
        } else if (initialCurrencyFormat != 5 && currencyValue.matches(getRegexForCurrencyFormat(5).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(5), "").replace(ZCField.getDecimalSeparatorForFormat(5), ".")
        } else if (initialCurrencyFormat != 4 && currencyValue.matches(getRegexForCurrencyFormat(4).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(4), "").replace(ZCField.getDecimalSeparatorForFormat(4), ".")
        }else{
            return ""
        }
    }

    /**
     * Matches in the same order as anyFormatToRawData, then renders the normalized value in
     * initialCurrencyFormat, so input in any accepted format comes out in the initial one. Null,
     * empty or unmatched input gives an empty string.
     */
    fun anyFormatToGivenFormat(currencyValue: String?, initialCurrencyFormat: Int): String {

        // 1 not matter what the format is if the value matches expected raw data pattern then it is formatted directly.
        if(currencyValue == null || currencyValue.isEmpty()){
            return ""
        }
        if (currencyValue.matches(getRegexForCurrencyFormat(0).toRegex())) {
            return rawDataToGivenFormat(currencyValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 0 && currencyValue.matches(getRegexForCurrencyFormat(initialCurrencyFormat).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(initialCurrencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(initialCurrencyFormat), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 1 && currencyValue.matches(getRegexForCurrencyFormat(1).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(1), "").replace(ZCField.getDecimalSeparatorForFormat(1), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 3 && currencyValue.matches(getRegexForCurrencyFormat(3).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(3), "").replace(ZCField.getDecimalSeparatorForFormat(3), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 5 && currencyValue.matches(getRegexForCurrencyFormat(5).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(5), "").replace(ZCField.getDecimalSeparatorForFormat(5), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 4 && currencyValue.matches(getRegexForCurrencyFormat(4).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(4), "").replace(ZCField.getDecimalSeparatorForFormat(4), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        }else{
            return ""
        }
    }

    fun givenFormatToRawData(currencyValue: String?, currencyFormat: Int): String? {

        // Null and empty input are returned as they are, null included; text that does not match
        // currencyFormat, or any text under format 0, also comes back unchanged.
        if (currencyValue == null || currencyValue.length == 0) {
            return currencyValue
        }
        if (currencyValue.matches(getRegexForCurrencyFormat(currencyFormat).toRegex())) {
            if (currencyFormat != 0){
                return currencyValue.replace(ZCField.getThousandSeparatorForFormat(currencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(currencyFormat), ".")
            }
        }
        return currencyValue
    }

    fun validateCurrencyValue(currencyValue: String?, currencyFormat: Int): String? {
        // Returns the value rendered again in currencyFormat when it matches that format's
        // pattern, and null otherwise. For an unknown format code the pattern is empty and matches
        // only empty text, so any non-empty value yields null.
        if (currencyValue == null || currencyValue.length == 0) {
            return currencyValue
        }
        if (currencyValue.matches(getRegexForCurrencyFormat(currencyFormat).toRegex())) {
            var rawData = currencyValue
            if (currencyFormat != 0) {
                rawData = currencyValue.replace(
                    ZCField.getThousandSeparatorForFormat(currencyFormat),
                    ""
                ).replace(ZCField.getDecimalSeparatorForFormat(currencyFormat), ".")
            }
            return rawDataToGivenFormat(rawData, currencyFormat)
        }
        return null
    }

    fun rawDataToGivenFormat(currencyValue: String?, currencyFormat: Int): String {
        var currencyValue = currencyValue

        // Format 0 is the raw form and passes through unchanged. Otherwise the text is split at
        // its first dot, the integer part is grouped by formatIntegerValue, and the fraction is
        // appended unchanged and unrounded after the format's decimal separator. Example with
        // grouping separator g and decimal separator d: 1234567.5 under format 2 gives
        // 12g34g567d5.
        if (currencyValue == null || currencyValue.length == 0) {
            return ""
        }
        if (currencyFormat == 0) {
            return currencyValue
        }
        var currencyFractionValue = ""
        val indexOfDecimalPoint = currencyValue!!.indexOf('.')
        if (indexOfDecimalPoint != -1) {
            currencyFractionValue = currencyValue.substring(indexOfDecimalPoint + 1)
            currencyValue = currencyValue.substring(0, indexOfDecimalPoint)
        }
        var currencyValueInRequiredFormat = formatIntegerValue(currencyValue, currencyFormat)
        if (currencyFractionValue.length != 0) {
            currencyValueInRequiredFormat = currencyValueInRequiredFormat.toString() + ZCField.getDecimalSeparatorForFormat(currencyFormat).toString() + currencyFractionValue
        }
        return currencyValueInRequiredFormat
    }

    fun formatIntegerValue(currencyValue: String, currencyFormat: Int): String {
        try {
            // Text BigDecimal cannot parse, such as the empty integer part of .5, is returned
            // unchanged. The symbols start from Locale.US and take only the first character of
            // each separator. Callers pass only the integer part; since the grouping pattern has
            // no fraction digits, a fraction would be rounded away.
            val bigDecimal = BigDecimal(currencyValue)
            val decimalFormatSymbols = DecimalFormatSymbols(Locale.US)
            decimalFormatSymbols.setGroupingSeparator(ZCField.getThousandSeparatorForFormat(currencyFormat)[0])
            decimalFormatSymbols.setDecimalSeparator(ZCField.getDecimalSeparatorForFormat(currencyFormat)[0])
            val formatted = DecimalFormat(getCurrencyGroupingFormat(currencyFormat), decimalFormatSymbols).format(bigDecimal)
            // DecimalFormat keeps a single grouping size, taken from the last group of the
            // pattern, so format 2 first comes out grouped in threes and applyTwoDigitGrouping
            // regroups it.
            return if (currencyFormat == 2) applyTwoDigitGrouping(formatted, decimalFormatSymbols.groupingSeparator) else formatted
        } catch (ex: Exception) {
            // Unparseable values are returned unformatted
        }

        return currencyValue
    }

    private fun applyTwoDigitGrouping(formatted: String, separator: Char): String {
        // Keeps any leading non-digits, such as a minus sign, removes the grouping separators and
        // regroups, so the last three digits stay together and the rest are paired from the right.
        // Example: -1,234,567 gives -12,34,567, while 999 stays 999.
        val sign = formatted.takeWhile { !it.isDigit() }
        val digits = formatted.substring(sign.length).replace(separator.toString(), "")
        if (digits.length <= 3) return sign + digits
        val head = digits.dropLast(3).reversed().chunked(2).joinToString(separator.toString()).reversed()
        return sign + head + separator + digits.takeLast(3)
    }


    fun getFormattedCurrencyValue(currencyValue:String, decimalplace:Int): String{
        var stringValue = currencyValue
        if(currencyValue.isNotEmpty()){
            try{
                currencyValue.toDouble()
            }catch (e:Exception){
                return stringValue
            }
            if(decimalplace==0){
                var currencyFormat = NumberFormat.getCurrencyInstance(deviceLocale ?: Locale.getDefault())
                currencyFormat.setMaximumFractionDigits(0)
                if (currencyValue.indexOf('.') > -1) {
                    val originnalFormat = currencyValue.substring(currencyValue.indexOf('.') + 1)
                    currencyFormat.minimumFractionDigits = originnalFormat.length
                }
                val dcfm = currencyFormat as DecimalFormat
                var dfs = dcfm.decimalFormatSymbols
                dfs.currencySymbol = ""
                dcfm.decimalFormatSymbols = dfs 
                val formatVal = currencyFormat.format(currencyValue.toDouble())
                val currencyVal = formatVal.toString()
                var start = 0
                var end = currencyVal.length -1;  
                var startFound = false
                // Trim characters up to ' ' from both ends
                while (start <= end){
                    var startChar = if(!startFound) 
                                            currencyVal.get(start) <= ' '
                                        else
                                            currencyVal.get(end) <= ' '
                    if (!startFound) {
                        if (!startChar) {
                            startFound = true
                        } else {
                           start++
                        }
                    } else {
                        if (!startChar) {
                            break
                        } else {
                           end--
                        }
                    }
                }
                val trimmedVal = currencyVal.subSequence(start, end+1).toString()
                // Non-breaking spaces are removed everywhere, so a locale that groups digits with
                // U+00A0 loses its grouping here.
                stringValue = trimmedVal.replace(Regex("\u00a0"), "")
            }
            else{
                stringValue = rawDataToGivenFormat(currencyValue, decimalplace)
            }
        }
        return stringValue
    }
    fun isCodeSignedApp(): Boolean{
        // True only after initialize found buildConfiguration.isCodeSignedApp set.
        return "true" == isCodeSignedApp
    }

    internal fun isIndividualAppFlow(): Boolean {
        // The notification methods use this to decide whether to scope their requests to
        // currentApplication.
        return isCodeSignedApp()
    }

    fun getContactsDomain(): String?{
        return contactsURL
    }
    /**
     * When device is offline, we get all offlined records in an array list, which is displayed as preview report.
     */
    fun loadRecordsFromOfflineSubmissions(zcForm:ZCForm, isAddMode:Boolean)
    {
        // Differs from getFormOfflinedRecords: every form field gets a column, NOTES included, and
        // none is hidden. Record values keep pointing at the form fields, and the edit and delete
        // flags are not set. isAddMode selects which rows the DB helper returns, and only rows
        // whose component link name equals the form's are kept.
        val recordDBHelper = ZOHOCreator.recordDBHelper
        val recordCompLinkMap = recordDBHelper!!.getActionCompLinkNameFromOfflineTable(isAddMode)
        val offlineRecordIdList = ArrayList<String>()
        if(recordCompLinkMap.size > 0){
            for(i in 0 until recordCompLinkMap.size)
            {
                // Rows are read by index, and a matching row without REC_ID throws at !!.
                val recordMap = recordCompLinkMap.get(i)!!
                val recID = recordMap.get("REC_ID")
                val compLinkName = recordMap.get("COMP_LINK_NAME")
                val compID = recordMap.get("COMP_ID")
                if(compLinkName == zcForm.componentLinkName)
                {
                    offlineRecordIdList.add(recID!!)
                }
            }
        }
        var zcFields = zcForm.fields
        val zcFieldList = ArrayList<ZCField>()
        for (z in zcFields.indices) {
            val field = zcFields[z]
            val column = ZCColumn(field.fieldName, field.type, field.displayName!!)
            if (field.type === ZCFieldType.SUB_FORM)
                column.subForm = field.subForm
            zcFieldList.add(column)
        }
        // The table name is built the same way as in getOfflineTableName.
        val recordList = ZCOfflineUtil.getAllOfflinedRecords(offlineRecordIdList,
                        zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName,
                        zcFields, zcForm)
        val dummyReport = ZCReport(zcForm.getZCApp(), ZCComponentType.REPORT,
                            zcForm.componentName + "_Offline", zcForm.componentLinkName + "_Offline")
        dummyReport.addColumns(zcFieldList)
        dummyReport.addRecords(recordList);
        currentView = dummyReport
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOnPremiseClientDetails(hostName:String): HashMap<String, Any?> {
        var serverURL:String?
        if(!hostName.startsWith("https://") && !hostName.startsWith("http://")) {
            serverURL = "https://" + hostName;
        }
        else {
            serverURL = hostName;
        }
        if (serverURL!!.endsWith("/")){
            serverURL = serverURL.substring(0, serverURL.length-1);
        }
        var fetchURL = ZCURLNew.getOnPremiseClientDetailsURL(serverURL!!);
        val onPremiseAPIResponse: PostURLResponse = NetworkUtil.postUrlHttpMethod(fetchURL,"On Premise Client Details API","GET", null, true)
        val onPremiseClientDetails = onPremiseAPIResponse.response
        val onPremiseClientDetailsMap:HashMap<String,Any?> =  JSONParserNew.parseOnPremiseClientDetails(onPremiseClientDetails)
        if(onPremiseClientDetailsMap.isEmpty())
            throw ZCException(resourceString!!.getString("an_error_has_occured"), 2,"Client Details is empty")
        if (!onPremiseClientDetailsMap.containsKey("Accounts_URL")){
            onPremiseClientDetailsMap.put("Accounts_URL", serverURL+"/iam")
        }
        return onPremiseClientDetailsMap
    }

    fun getBase64EncodedString(decodedString: String?, flags: Int): String {
        // Encodes the UTF-8 bytes with android.util.Base64 and the given flags, and null gives an
        // empty string. Example: hi with NO_WRAP gives aGk=, while DEFAULT also appends a line
        // break.
        return if (decodedString == null) { "" } else
            decodedString.toByteArray(Charsets.UTF_8).let { byteArray ->
            Base64.encodeToString(byteArray, flags)
        }
    }
    fun getComponentDetailsSync(zcApp:ZCApplication, componentLinkNameList:List<String>): List<ZCComponent>{
        // Blocks the calling thread until the component details arrive.
        return runBlocking {
            getComponentDetails(zcApp, componentLinkNameList)
        }
    }

    suspend fun getComponentDetails(zcApplication: ZCApplication, componentLinkNameList:List<String>):List<ZCComponent> {
        // An empty response throws a ZCException code 2; otherwise the parser receives the
        // requested link names together with the body.
        val componentDetailsFetchURL = ZCURLNew.getComponentDetailFetchUrl(zcApplication, componentLinkNameList)
        val componentDetails = NetworkUtil.postURLUsingGETMethod(componentDetailsFetchURL, "")
        if(componentDetails.isEmpty())
            throw ZCException(resourceString!!.getString("an_error_has_occured"), 2,"Response is empty")
        return JSONParserNew.parseComponentsDetailsResponse(zcApplication, componentLinkNameList, componentDetails)
    }

    fun parsePushNotification(notificationDataMap:Map<String,String>):ZCPushNotification{
        return JSONParserNew.parsePushNotificationResponse(notificationDataMap)
    }

    fun showConsentForInvalidSSLCertificateForDomain(activity:AppCompatActivity, fragment:Fragment?, serverURL:String, requestCode:Int):Boolean{
        // Only the host of serverURL is passed on. Text without a scheme, such as h.d/x, parses as
        // a path, so getHost returns null, and malformed text makes the URI constructor throw
        // URISyntaxException.
        val javaURI = URI(serverURL)
        return CustomSocketFactory.showConsentForInvalidSSLCertificateForDomain(activity, fragment, javaURI.getHost(), requestCode)
    }

    /**
     * getWorkSpaceList method to get the all the workspace available for the current user.
     */
    suspend fun getWorkSpaceList(user: ZOHOUser, loadFromMem: Boolean): WorkSpaceInfo? {
        // loadFromMem is passed through to the shared workspace repository.
        return daggerAppComponent.getWorkSpaceRepository().getWorkSpaceInfo(loadFromMem)
    }

    @Throws(InterruptedException::class)
    fun checkAuditForPrintSync(component:ZCReport, recordCount:Int):Boolean{
        // Blocks the calling thread until the audit check completes.
        return runBlocking {
            checkAuditForPrint(component, recordCount)
        }
    }
    suspend fun checkAuditForPrint(currentView:ZCReport, exportRecordCount:Int):Boolean{
        // Criteria params built from the report's current filters by ZOHOCreatorReportUtil are
        // sent with the print audit request. Only a JSON body with code 3000 gives true; any other
        // code, a missing code or an unparseable body gives false.
        val criteriaParams = java.util.ArrayList<BasicNameValuePair>()
        ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(currentView, false, criteriaParams)
        val urlString = V2.printExportAuditURL(currentView.getZCApp(), currentView.componentLinkName, null, "print", exportRecordCount, criteriaParams)

        val strRes = NetworkUtil.postURLUsingPostMethod(urlString,"")
        var status:Boolean = false
        try {
            val responseJSON = JSONObject(strRes);
            if (responseJSON.has("code") ) {
                status = responseJSON.getInt("code") == 3000;
            }
        } catch (e:Exception){
        }
        return status
    }
    suspend fun setDefaultWorkSpaceForUser(zcWorkSpace: ZCWorkSpace): Boolean {
        // On success, both the in-memory user and the user repository get the new default
        // workspace id. With no signed-in user neither is updated, even though the server call has
        // already succeeded.
        val setDefaultWSURL = ZCURLNew.getSetDefaultWorkSpaceURLV2(zcWorkSpace.name)
        val response = NetworkUtil.postURLUsingPostMethod(setDefaultWSURL, "")
        val status = JSONParserNew.parseSetDefaultWorkSpaceAPIResponse(response)
        if (status) {
            val user = ZOHOUser.currentUser
            if (user != null) {
                user.defaultWorkSpaceId = zcWorkSpace.workSpaceId
                daggerAppComponent.getUserRepository().setDefaultWorkSpaceId(zcWorkSpace.workSpaceId)
            }
        }
        return status
    }






    @Throws(ZCException::class)
    suspend fun getDemoUsersList(developer: String?, workSpace: String?, environment: ZCEnvironment?): List<ZCDemoUser> {
        val demoUsersListUrl = ZCURLNew.getDemoUsersListUrl(developer, workSpace, environment)
        val demoUsersListResponse = NetworkUtil.postURLUsingGETMethod(demoUsersListUrl, "")
        return JSONParserNew.parseDemoUsersListResponse(demoUsersListResponse)
    }

    // Joins the environment and demo user header values into a cache key
    fun getHeadersValueKeyForRequestCache(map: Map<String, String>?): String? {
        // Only the environment and demo_user_id entries count, in the map's iteration order,
        // joined by an underscore. Example: an insertion-ordered map environment=dev, x=1,
        // demo_user_id=7 gives dev_7, a map with neither key gives an empty string, and null gives
        // null.
        if (map == null) {
            return null
        } else {
            val builder = StringBuilder()
            for (mutableEntry in map) {
                val key = mutableEntry.key
                val value = mutableEntry.value
                if (key == "environment" || key == "demo_user_id") {
                    if (builder.isNotEmpty()) {
                        builder.append('_')
                    }
                    builder.append(value)
                }
            }
            return builder.toString()
        }
    }

    suspend fun getConnectionReferencesForApp(application: ZCApplication?): ArrayList<ZCConnection> {
        // All the connection helpers below follow one pattern: ZCURLNew builds the URL,
        // NetworkUtil sends it, and JSONParserNew turns the body into the result.
        val connectionReferencesUrl = ZCURLNew.getConnectionReferencesUrl(application)
        val connectionReferencesResponse = NetworkUtil.postURLUsingGETMethod(connectionReferencesUrl, "Connection - references api")
        return JSONParserNew.parseConnectionReferencesResponse(connectionReferencesResponse)
    }

    suspend fun getServiceAuthParamsForConnectionAuthorization(application: ZCApplication?, connection: ZCConnection?): ZCConnectionForm {
        val serviceAuthParamsForConnectionAuthorization = ZCURLNew.getServiceAuthParamsUrlForConnectionAuthorization(application, connection)
        val serviceAuthParamsForConnection = NetworkUtil.postURLUsingGETMethod(serviceAuthParamsForConnectionAuthorization, "Connection - authorization params api")
        return JSONParserNew.parseServiceAuthParamsResponseForConnection(serviceAuthParamsForConnection, application)
    }

    suspend fun getComponentsForConnection(application: ZCApplication?, connection: ZCConnection?): ArrayList<String> {
        val componentsUrlForConnection = ZCURLNew.getComponentsUrlForConnection(application, connection)
        val componentsForConnection = NetworkUtil.postURLUsingGETMethod(componentsUrlForConnection, "Connection - component list api")
        return JSONParserNew.parseComponentsResponseForConnection(componentsForConnection)
    }

    suspend fun getExistingAuthorizationsForConnection(application: ZCApplication?, connection: ZCConnection?): ZCConnectionAuthorizations {
        val authorizationsUrlForConnection = ZCURLNew.getAuthorizationsUrlForConnection(application, connection)
        val authorizationsForConnection = NetworkUtil.postURLUsingGETMethod(authorizationsUrlForConnection, "Connection - authorized accounts api")
        return JSONParserNew.parseExistingAuthorizationsResponseForConnection(authorizationsForConnection)
    }

    suspend fun reuseAuthorizationForConnection(application: ZCApplication?, connection: ZCConnection?, authData: ZCConnectionAuthorizationData, authNewName: String?): Boolean {
        val reuseAuthorizationUrlForConnection = ZCURLNew.getReuseAuthorizationUrlForConnection(application, connection, authData)
        // The PATCH body has a data object holding auth_name: authData.name, or authNewName when
        // the authorization is of type CONNECTION. org.json drops a key put with a null value, so
        // a null name sends an empty data object.
        val jsonObject = JSONObject()
        val jsonData = JSONObject()
        jsonData.put("auth_name", if (authData.type != ZCConnectionAuthorizationData.Type.CONNECTION) authData.name else authNewName)
        jsonObject.put("data", jsonData)
        val requestBody = jsonObject.toString()
        val reuseAuthorizationResponse = NetworkUtil.postURLUsingPatchMethod(reuseAuthorizationUrlForConnection, "Connection - reuse auth api", requestBody)
        return JSONParserNew.parseReuseAuthorizationResponseForConnection(reuseAuthorizationResponse)
    }

    suspend fun createAuthorizationForConnection(application: ZCApplication?, connection: ZCConnection?, requestBody: String?): ZCActionResult {
        // requestBody is sent unchanged with a POST.
        val createAuthorizationUrlForConnection = ZCURLNew.getCreateAuthorizationUrlForConnection(application, connection)
        val createAuthorizationResponse = NetworkUtil.postURLUsingPostMethod(createAuthorizationUrlForConnection, "Connection - create authorization api", requestBody)
        return JSONParserNew.parseAuthorizationCreationResponseForConnection(createAuthorizationResponse)
    }

    @Throws(ZCException::class)
    suspend fun optionsForConnection(application: ZCApplication?, connection: ZCConnection?, field: ZCField, form: ZCConnectionForm): ArrayList<ZCChoice> {
        // The values of the fields this field depends on become query params, and the request uses
        // the HTTP OPTIONS method.
        val dependentFieldsParams: List<BasicNameValuePair> = form.getDependentFieldsValuesAsParams(field)
        val optionsUrlForConnection = ZCURLNew.getOptionsUrlForConnection(application, connection, field.fieldName, dependentFieldsParams)
        val optionsResponse = NetworkUtil.postURLUsingOPTIONSMethod(optionsUrlForConnection, "Connection - options api")
        return JSONParserNew.parseOptionsResponseForConnection(optionsResponse)
    }

    @Throws(ZCException::class)
    suspend fun validateSSLForDomain(domain: String?) {
        // Sends a GET to the domain itself, using an empty string for null. The response is
        // discarded, so only a thrown ZCException reports a failure.
        val sslValidationUrl: URLPair = URLPair(domain ?: "", null, null)
        NetworkUtil.postUrlHttpMethod(sslValidationUrl, null, "GET", null, true)
    }

    fun isFormLogsEnabled(): Boolean {
        return buildConfiguration.isFormLogEnabled
    }

    suspend fun getFontDownloadUrls(config: ZCFontConfig?): Map<String, String>? {
        // A null config returns null without touching the repository.
        return this.daggerAppComponent.getFontInfoRepository().getFontDownloadUrls(config ?: return null)
    }

    suspend fun getCompanyLogoUrls(owner: String?): URLPair? {
        // Only builds the URL pair; no request is made here.
        return ZCURLNew.getCompanyLogoUrl(owner)
    }

    @JvmStatic
    fun setPortalApplicationId(applicationId: String) {
    }

    @JvmStatic
    fun setPortalStatus(portalStatus: String) {
    }

    @JvmStatic
    fun setPortalSubDomian(portalSubDomain: String) {
    }

    @JvmStatic
    fun setPortalselfSignUp(isSignUpEnabled: Boolean) {
    }

    /**
     * Format 2 gets a pattern with two-digit inner groups and every other code the thousands
     * pattern. DecimalFormat keeps only the last group size, three in both, which is why
     * formatIntegerValue regroups format 2 itself.
     */
    fun getCurrencyGroupingFormat(decimalSeparatorType: Int): String {
        return if (decimalSeparatorType == 2) "##,##,###" else "#,###,###"
    }

    /**
     * Each pattern allows an optional sign, digits, repeated groups led by one optional separator,
     * then an optional decimal part. Format 0 has only a dot fraction; 1 and 2 group with commas
     * and use a dot; 3 groups with any whitespace and uses a comma; 4 groups with dots and uses a
     * comma; 5 groups with apostrophes and uses a dot. Group lengths are not checked, so 1,2,3
     * passes format 1, and other codes get an empty pattern that matches only empty text.
     */
    fun getRegexForCurrencyFormat(decimalPlacesType: Int): String {
        when (decimalPlacesType) {
            0 -> {
                return "^(\\+|-)?[0-9]*(\\.?[0-9]*)?$"
            }

            1, 2 -> {
                return "^(\\+|-)?[0-9]*(,?[0-9]*)*(\\.?[0-9]*)?$"
            }

            3 -> {
                return "^(\\+|-)?[0-9]*(\\s?[0-9]*)*(,?[0-9]*)?$"
            }

            4 -> {
                return "^(\\+|-)?[0-9]*(\\.?[0-9]*)*(,?[0-9]*)?$"
            }

            5 -> {
                return "^(\\+|-)?[0-9]*('?[0-9]*)*(\\.?[0-9]*)?$"
            }

            else -> {
                return ""
            }
        }
    }
}

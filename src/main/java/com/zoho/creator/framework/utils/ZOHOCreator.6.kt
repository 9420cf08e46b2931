package com.zoho.creator.framework.utils

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import com.zoho.creator.framework.dagger.AppComponent
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.MobileInterface
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.user.ZOHOUser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object ZOHOCreator {
    private val daggerAppComponent: AppComponent
    private var portalDownMsg: String? = null

    private var mobileInterface: MobileInterface? = null

    private var scope: String? = null


    /**
     * Blocking variant of [getApplicationList].
     * */
    @JvmStatic
    @JvmOverloads
    @JvmName("getApplicationListSync")
    fun getApplicationListSync(
        fetchFromCache: Boolean = false
    ): List<ZCApplication?> {
        // Blocks the calling thread until the suspend call finishes; avoid calling it from the
        // main thread.
        return runBlocking {
            getApplicationList(fetchFromCache)
        }
    }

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

    suspend fun getZohoUserObjectRevamped(fetchFromCache: Boolean): ZOHOUser? {
        // The repository flag is the inverse: reading from cache means not forcing a network
        // fetch.
        return daggerAppComponent.userRepository.getZohoUser(!fetchFromCache)
    }

    @JvmSynthetic
    suspend fun getApplicationListRevamped(
        workSpace: ZCWorkSpace?, fetchFromCache: Boolean): List<ZCApplication?> {
        // A null list from the repository becomes a ZCException with code 2; an empty list is
        // returned as is.
        return daggerAppComponent.zcAppRepository.getApplicationList(workSpace, fetchFromCache)
                ?: throw ZCException(
                    resourceString.getString("an_error_has_occured"),
                    2, "App List is empty")
    }

    fun getWorkSpaceRepository() = daggerAppComponent.workSpaceRepository

    fun getZCAppRepository() = daggerAppComponent.zcAppRepository

    fun getFontInfoRepository() = daggerAppComponent.fontInfoRepository

    private suspend fun getPortalDetailsResponseV2(hostName: String): ZCPortal {
        var tempHostName: String = hostName
        if (!tempHostName.startsWith("https://") && !tempHostName.startsWith("http://")) {
            tempHostName = "https://$tempHostName"
        }
        return NetworkUtil.postURLUsingGETMethod(ZCURLNew.getPortalDetailsV2(tempHostName), "Portal Details API").let {
            // The parser gets the host name as passed in, without the added scheme.
            JSONParserNew.parsePortalDetailsV2(hostName, it as String)
        }
    }

    @JvmSynthetic
    suspend fun getPortalDetailsNew(hostName: String): ZCPortal{
        return getPortalDetailsResponseV2(hostName)
    }

    @JvmSynthetic
    private suspend fun getPushNotificationInstallIdForRegistrationV2(): String{
        val installIdURL = ZCURLNew.pushNotificationInstallIdURLV2
        val response = NetworkUtil.postURLUsingPostMethod(installIdURL, "")
        val installId = JSONParserNew.parseGetInstallIdResponseV2(response as String?)

        // A missing install id yields an empty string rather than null, so callers must check for
        // emptiness.
        return installId ?: ""
    }

    /**
     * Returns true when the smaller side of the screen is at least 590dp.
     */
    fun isTablet(context: Context): Boolean {
        val point = Point()
        val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // getRealSize includes system decoration areas and exists from API 17; older devices fall
        // back to getSize, which excludes them and can report a smaller side.
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealSize(point)
        } else {
            defaultDisplay.getSize(point)
        }
        // Compares the shorter side in dp, so orientation does not matter: 1200x1920 px at density
        // 2.0 gives 600dp, a tablet.
        return Math.min(point.x, point.y) / context.resources.displayMetrics.density >= 590f
    }

    /**
     * Sets the custom message to use when the portal is down, rather than the default.
     * @param portalDownMsg is the message which needs to be displayed when portal is down.
     * */
    fun setCustomerPortalDownMsg(portalDownMsg: String) {
        // Only stored here; a later call replaces the earlier message.
        this.portalDownMsg = portalDownMsg
    }

    /**
     * Every analytics and feedback method is a no-op while mobileInterface is null.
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

    /**
     * Same target method as addJAnalyticsNonFatelException; both spellings remain callable.
     */
    fun addJAnalyticsNonFatalException(customMsgToAppend: String, throwable: Throwable) {
        mobileInterface?.addJAnalyticsNonFatelException(customMsgToAppend, throwable)
    }

    fun addJAnalyticsNonFatalException(customMsgToAppend: String, throwable: Throwable, customProperty: JSONObject) {
        mobileInterface?.addJAnalyticsNonFatalException(customMsgToAppend, throwable, customProperty)
    }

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
        // Null or empty input is rejected before any network call, using code 5.
        if (gitUrl == null || gitUrl.isEmpty()) {
            throw ZCException(
                resourceString.getString("an_error_has_occured"),
                5, "Invalid Login UserName")
        }
        val zcAPI = ZCURL.getGalleryAppInstallURL(gitUrl, scopeName) //inputting scope name that is the install name
        val response: Any = NetworkUtil.postURL(zcAPI.url, zcAPI.nvPair)
        val returnMap = JSONParserKt.parseForGalleryAppInstallation(response as String)
        // A null or empty parse result is treated as a failed install, with code 2 and the API
        // details attached for reporting.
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
        // Blocks the calling thread; ZCException from the suspend call propagates unchanged.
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
        // A null map from getGalleryAppInstalledAppLinkName fails here with NullPointerException,
        // not ZCException; an empty "ERROR" value counts as no error.
        if (installedAppLinkNames!!["ERROR"] != null
            && installedAppLinkNames["ERROR"]!!.isNotEmpty()) {
            throw ZCException(resourceString.getString("an_error_has_occured"),
                2, installedAppLinkNames["ERROR"]!!)
        }
        // Installed means the response carried an "APP_LINK_NAME" entry; its value is not checked.
        return installedAppLinkNames["APP_LINK_NAME"] != null
    }
}

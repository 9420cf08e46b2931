/*
 * Fetches user, application-list, font and notification data from the server and hands back the
 * raw response for callers to parse. Each method asks ZCURL or ZCURLNew for the request URL, sends
 * it through NetworkUtil and returns the body unchanged when it is non-empty. An empty body, or a
 * null one on the XML path, becomes a ZCException with code 2 and the localized
 * "an_error_has_occured" text. In most cases that exception is also tagged with an action label
 * and the URL's zcApi. The object keeps no mutable state, so its methods can be called in any
 * order.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.network.NetworkUtil

import org.json.JSONObject

object CreatorNetworkUtil {

    // Individual app builds report their own notification channel
    val NOTIFICATION_CHANNEL: Int
        get() = if (ZOHOCreator.isIndividualAppFlow()) 3 else 2

    val NOTIFICATION_VERSION = 1


    /**
     * Returns Any because the two branches give different results: any version other than V2
     * returns the XML POST result as is, while V2 returns the String from a GET request.
     */
    suspend fun getUserDetailsResponse(apiVersion: APIVersion): Any {
        if (apiVersion != APIVersion.V2) {
            val url = ZCURL.userPersonalInfoURL()
            val result = NetworkUtil.postURLXML(url.url, url.nvPair)
            // Only this path checks for null. The V2 path below checks for an empty string instead
            // and throws without setApiDetails, so its exception carries a detail message but no
            // API label.
            if (result == null) {
                val error = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
                error.setApiDetails("Fetch ZOHO User", url.zcApi)
                throw error
            }
            return result
        } else {
            val url = ZCURLNew.getUserDetailsURLV2()
            val result = NetworkUtil.postURLUsingGETMethod(url, "User Details API")
            if (result.isEmpty()) {
                throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "User details response is empty")
            }
            return result
        }
    }

    suspend fun getApplicationListResponse(zcWorkSpace: ZCWorkSpace?, apiVersion: APIVersion): String {
        val response: String
        // Declared before the branch so that whichever URL was used is still in scope after both
        // branches, where the error needs its zcApi.
        val url: URLPair
        if (apiVersion != APIVersion.V2) {
            url = ZCURL.appListURL()
            response = NetworkUtil.postURL(url.url, url.nvPair)
        } else {
            // A null workspace passes a null name to the URL builder.
            url = ZCURLNew.getApplicationListURLV2(zcWorkSpace?.name)
            response = NetworkUtil.postURLUsingGETMethod(url, "App List API")
        }

        if (response.isNotEmpty()) {
            return response
        }

        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Fetch application list", url.zcApi)
        throw exception
    }

    /**
     * userType, which may be null, is used only to build the URL, and an empty GET response is
     * treated as an error.
     */
    suspend fun getFontStylesResponse(apiVersion: APIVersion, userType: String?): String {
        val url = ZCURLNew.getFontDownloadUrls(userType)
        val response = NetworkUtil.postURLUsingGETMethod(url, "Font Download Url")

        if (response.isNotEmpty()) {
            return response
        }

        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Fetch font styles download url list", url.zcApi)
        throw exception
    }


    /**
     * All four filter arguments are nullable and are passed unchanged to the URL builder, so this
     * method adds no filtering of its own.
     */
    suspend fun getNotificationListResponse(appLinkName: String?, searchTerm: String?, role: String?, filter: NotificationFilter?, apiVersion: APIVersion): String {
        val url = ZCURLNew.getNotificationListV2New(appLinkName, searchTerm, role, filter)
        val response = NetworkUtil.postURLUsingGETMethod(url, "Notification List API")
        if (response.isNotEmpty()) {
            return response
        }
        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Fetch notification list", url.zcApi)
        throw exception
    }

    suspend fun getNotificationFiltersResponse(apiVersion: APIVersion): String {
        val url = ZCURLNew.getNotificationFiltersURL()
        val response = NetworkUtil.postURLUsingGETMethod(url, "Notification Filters API")
        if (response.isNotEmpty()) {
            return response
        }
        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Fetch notification filters", url.zcApi)
        throw exception
    }

    suspend fun getNotificationCountResponse(apiVersion: APIVersion, zcApplication: ZCApplication?): String {
        val url = ZCURLNew.getNotificationCountURL(zcApplication)
        val response = NetworkUtil.postURLUsingGETMethod(url, "Notification Count API")
        if (response.isNotEmpty()) {
            return response
        }
        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Get notification count", url.zcApi)
        throw exception
    }


    /**
     * @param apiVersion   Current API_Version
     * @param zcApplication   Current application
     * @return   Response string
     */
    suspend fun updateNotificationCountResponse(apiVersion: APIVersion, zcApplication: ZCApplication?): String {
        val url = ZCURLNew.getUpdateNotificationCountURL(zcApplication)
        // The body is built only when an application is given. In that case workspaceId must be
        // non-null, or the !! throws. Both IDs must also parse as Long, or toLong throws
        // NumberFormatException.
        val dataObject = if (zcApplication != null) {
            JSONObject().apply {
                put("scope_id", zcApplication.workspaceId!!.toLong())
                put("application_id", zcApplication.applicationID.toLong())
            }
        } else null
        // For example, workspaceId "12" and applicationID "34" give
        // {"data":{"scope_id":12,"application_id":34}}. With no application, null is passed as the
        // PATCH body.
        val json = if (dataObject != null) JSONObject().apply { put("data", dataObject) } else null
        val response = NetworkUtil.postURLUsingPatchMethod(url, "Notification Count Update API", json?.toString())
        if (response.isNotEmpty()) {
            return response
        }
        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Update notification count", url.zcApi)
        throw exception
    }

    /**
     * The application and notificationActionURL are both nullable and go straight to the URL
     * builder. The fetched details come back as the raw GET body.
     */
    suspend fun getNotificationRecordDetails(zcApplication: ZCApplication?, apiVersion: APIVersion, notificationActionURL: String?): String {
        val url = ZCURLNew.getNotificationDetailsUrl(zcApplication, notificationActionURL)
        val response = NetworkUtil.postURLUsingGETMethod(url, "Get Notification Details API")
        if (response.isNotEmpty()) {
            return response
        }
        val exception = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "")
        exception.setApiDetails("Get notification details", url.zcApi)
        throw exception
    }
}

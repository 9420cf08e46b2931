package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.repository.datasource.remote.NotificationRemoteDataSource
import com.zoho.creator.framework.utils.APIVersion
import com.zoho.creator.framework.utils.CreatorNetworkUtil
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.NetworkResponseParserUtil
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote source for notification calls. Each method returns a NetworkResponse instead of throwing
 * a ZCException, and stamps it with the time the call started.
 */
class NotificationRemoteDataSourceImpl : NotificationRemoteDataSource {
    override suspend fun getNotificationList(
        pageInfo: String?,
        selectedLoadOption: String?,
        rfId: String?,
        notificationFilter: NotificationFilter?
    ): NetworkResponse<ZCNotificationListInfo> {
        val apiVersion = APIVersion.V2
        // The start time is taken before the request so both success and failure responses carry
        // the full elapsed time, including parsing.
        val startTime = System.currentTimeMillis()
        return try {
            val responseJson = CreatorNetworkUtil.getNotificationListResponse(
                pageInfo, selectedLoadOption, rfId, notificationFilter, apiVersion
            )
            val parsedNotificationListInfo =
                NetworkResponseParserUtil.parseNotificationListResponse(
                    apiVersion, responseJson
                )
            parsedNotificationListInfo?.let {
                NetworkResponse.success(it, responseJson, startTime)
            } ?: run {
                // A null parse result is turned into a ZCException here so that the catch below
                // reports it as a failure response instead of a success with no data.
                throw ZCException(
                    ZOHOCreator.resourceString.getString("an_error_has_occured"),
                    2,
                    ""
                ).apply {
                    this.setApiDetails("Fetch notification list", null)
                }
            }
        } catch (exception: ZCException) {
            // Only ZCException is caught; any other exception from the network or parsing call
            // propagates to the caller.
            NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Fetches the per-application filters; a null parse result is reported as a failure in the
     * same way as the list call.
     */
    override suspend fun getNotificationFilters(): NetworkResponse<List<NotificationAppFilter>> {
        val apiVersion = APIVersion.V2
        val startTime = System.currentTimeMillis()
        try {
            val responseJson =
                CreatorNetworkUtil.getNotificationFiltersResponse(apiVersion)
            val notificationAppFilterList =
                NetworkResponseParserUtil.parseNotificationFiltersResponse(
                    apiVersion, responseJson
                )
            return notificationAppFilterList?.let {
                NetworkResponse.success(it, responseJson,startTime)
            } ?: run {
                throw ZCException(
                    ZOHOCreator.resourceString.getString("an_error_has_occured"),
                    2,
                    ""
                ).apply {
                    this.setApiDetails("Fetch notification filters", null)
                }
            }
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Flips the read state of a single notification, identified by its rfId, and returns the
     * parsed Boolean result.
     */
    override suspend fun markNotificationReadOrUnRead(
        application: ZCApplication?,
        zcNotification: ZCNotification
    ): NetworkResponse<Boolean> {
        val startTime = System.currentTimeMillis()
        try {
            val markNotificationReadOrUnReadURLString: URLPair =
                ZCURLNew.getMarkReadOrUnReadNotification()
            val dataRequestJSONObject = JSONObject().apply {
                put("notification_ids", JSONArray().apply {
                    put(zcNotification.rfId)
                })
                // The request sends the inverse of the current local state, so this call toggles
                // the flag; the caller must pass the notification with its pre-toggle isRead
                // value, or the server ends up in the state it already had.
                put("is_read", !zcNotification.isRead)
                put("channel", CreatorNetworkUtil.NOTIFICATION_CHANNEL)
                // Workspace and application ids are sent only when an application is given;
                // without them the request carries no application scope.
                if (application != null) {
                    put("scope_id", application.workspaceId)
                    put("application_id", application.applicationID)
                }
            }
            val parentJsonObject = JSONObject().apply {
                // The payload is wrapped under a "data" key; the same envelope is built by every
                // write call in this class.
                put("data", dataRequestJSONObject)
            }
            val jsonString = parentJsonObject.toString()
            val markReadOrUnReadResponse =
                NetworkUtil.postURLUsingPatchMethod(
                    markNotificationReadOrUnReadURLString,
                    "Mark read or unread notification",
                    jsonString
                )
            return NetworkResponse.success(
                JSONParserNew.parseMarkReadOrUnReadResponse(markReadOrUnReadResponse),
                markReadOrUnReadResponse,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Marks every notification as read, limited to one application when one is passed.
     */
    override suspend fun markAllNotificationAsRead(application: ZCApplication?): NetworkResponse<Boolean> {
        val startTime = System.currentTimeMillis()
        try {
            val urlString = ZCURLNew.getMarkAllNotificationAsReadURL()
            val dataRequestJSONObject = JSONObject().apply {
                // The value is the string "true", unlike the boolean sent by
                // markNotificationReadOrUnRead; keep it unless the endpoint is known to accept
                // both.
                put("is_read", "true")
                put("channel", CreatorNetworkUtil.NOTIFICATION_CHANNEL)
                if (application != null) {
                    put("scope_id", application.workspaceId)
                    put("application_id", application.applicationID)
                }
            }
            val parentJsonObject = JSONObject().apply {
                put("data", dataRequestJSONObject)
            }
            val allNotificationAsReadResponse =
                NetworkUtil.postURLUsingPatchMethod(
                    urlString,
                    "Mark read or unread notification",
                    parentJsonObject.toString()
                )
            return NetworkResponse.success(
                JSONParserNew.parseAllNotificationAsReadResponse(allNotificationAsReadResponse),
                allNotificationAsReadResponse,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Removes a single notification, identified by its rfId.
     */
    override suspend fun clearNotification(
        application: ZCApplication?, zcNotification: ZCNotification
    ): NetworkResponse<Boolean> {
        val startTime = System.currentTimeMillis()
        try {
            val urlString = ZCURLNew.getClearNotificationURL()
            val dataRequestJSONObject = JSONObject().apply {
                put("notification_ids", JSONArray().apply {
                    put(zcNotification.rfId)
                })
                put("channel", CreatorNetworkUtil.NOTIFICATION_CHANNEL)
                if (application != null) {
                    put("scope_id", application.workspaceId)
                    put("application_id", application.applicationID)
                }
            }
            val parentJsonObject = JSONObject().apply {
                put("data", dataRequestJSONObject)
            }
            // The clear call goes out as a DELETE with a JSON body and reuses the mark-all-as-read
            // parser for its Boolean result.
            val allNotificationAsReadResponse =
                NetworkUtil.postURLUsingDeleteMethod(
                    urlString,
                    "Mark read or unread notification",
                    parentJsonObject.toString()
                )
            return NetworkResponse.success(
                JSONParserNew.parseAllNotificationAsReadResponse(allNotificationAsReadResponse),
                allNotificationAsReadResponse,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Fetches the notification count, limited to the given application when it is not null.
     */
    override suspend fun getNotificationCount(
        application: ZCApplication?
    ): NetworkResponse<Int> {
        val startTime = System.currentTimeMillis()
        val apiVersion = APIVersion.V2
        try {
            val responseJson = CreatorNetworkUtil.getNotificationCountResponse(
                apiVersion, application
            )
            return NetworkResponse.success(
                NetworkResponseParserUtil.parseNotificationCountResponse(
                    apiVersion,
                    responseJson
                ),
                responseJson,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Sends an update for the notification count and returns the parsed Boolean result.
     */
    override suspend fun updateNotificationCount(
        application: ZCApplication?
    ): NetworkResponse<Boolean> {
        val startTime = System.currentTimeMillis()
        val apiVersion = APIVersion.V2
        try {
            val responseJson =
                CreatorNetworkUtil.updateNotificationCountResponse(
                    apiVersion, application
                )
            return NetworkResponse.success(
                NetworkResponseParserUtil.parseUpdateNotificationCountResponse(
                    apiVersion, responseJson
                ),
                responseJson,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }

    /**
     * Fetches the details for one notification; the category is used only when parsing the
     * response, not in the request.
     */
    override suspend fun getNotificationDetails(
        application: ZCApplication?,
        rfId: String?,
        notificationCategory: ZCNotificationCategory?
    ): NetworkResponse<ZCAbstractNotificationDetail> {
        val startTime = System.currentTimeMillis()
        val apiVersion = APIVersion.V2
        try {
            val responseJson = CreatorNetworkUtil.getNotificationRecordDetails(
                application, apiVersion, rfId
            )
            return NetworkResponse.success(
                NetworkResponseParserUtil.parseNotificationDetailsResponse(
                    apiVersion,
                    responseJson,
                    notificationCategory
                ),
                responseJson,
                startTime
            )
        } catch (exception: ZCException) {
            return NetworkResponse.failure(exception, startTime)
        }
    }
}

/*
 * Declares the suspending network calls for notifications. They list notifications with optional
 * workspace, app and filter arguments, load the filter options, mark one or all as read or unread,
 * clear one, load details, and read or update the count. Every call wraps its result in
 * NetworkResponse, and the app argument is nullable throughout.
 */
package com.zoho.creator.framework.repository.datasource.remote

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.utils.NetworkResponse
import org.json.JSONException

interface NotificationRemoteDataSource {
    suspend fun getNotificationList(workSpaceId: String?, appLinkName: String?, requestType: String?, notificationFilter: NotificationFilter?): NetworkResponse<ZCNotificationListInfo>
    suspend fun getNotificationFilters(): NetworkResponse<List<NotificationAppFilter>>
    /**
     * The JSONException declarations on the three state-changing calls expose that checked
     * exception to Java callers, while Kotlin callers are not forced to catch it.
     */
    @Throws(JSONException::class)
    suspend fun markNotificationReadOrUnRead(zcApp: ZCApplication?, zcNotification: ZCNotification): NetworkResponse<Boolean>
    @Throws(JSONException::class)
    suspend fun markAllNotificationAsRead(zcApp: ZCApplication?): NetworkResponse<Boolean>
    @Throws(JSONException::class)
    suspend fun clearNotification(zcApp: ZCApplication?, zcNotification: ZCNotification): NetworkResponse<Boolean>
    suspend fun getNotificationDetails(zcApp: ZCApplication?, requestUrl: String?, notificationType: ZCNotificationCategory?): NetworkResponse<ZCAbstractNotificationDetail>
    suspend fun getNotificationCount(zcApp: ZCApplication?): NetworkResponse<Int>
    suspend fun updateNotificationCount(zcApp: ZCApplication?): NetworkResponse<Boolean>
}

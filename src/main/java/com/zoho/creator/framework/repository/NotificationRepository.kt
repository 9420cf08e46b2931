/*
 * Wraps a remote notification data source so that each call either returns the unwrapped value or
 * throws. Every method is a suspend function that passes its arguments through unchanged and
 * checks the result wrapper's isFailure flag. On failure it rethrows the wrapper's exception, so
 * callers handle errors with try/catch rather than inspecting a result. No state is kept between
 * calls, so the methods can be called in any order.
 */
package com.zoho.creator.framework.repository

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.repository.datasource.remote.NotificationRemoteDataSource

class NotificationRepository(private val remoteDataSource : NotificationRemoteDataSource){
    suspend fun getNotificationList(
        senderId:String?,
        filterKey:String? ,
        messageId:String?,
        notificationCriteria: NotificationFilter?
    ):ZCNotificationListInfo =remoteDataSource.getNotificationList(
        senderId,
        filterKey,
        messageId,
        notificationCriteria
    ).run{
        // The failure check comes before reading value, so a failed call never returns a value and
        // the caller sees only the exception.
        if (this.isFailure){
            throw this.exception
        }
        this.value
    }

    /**
     * The return type is inferred from the data source result's value type, so it changes if that
     * source's declared result type changes.
     */
    suspend fun getNotificationCount(targetZCApplication: ZCApplication?) = remoteDataSource.getNotificationCount(
        targetZCApplication
    ).run {
        if(this.isFailure){
            throw this.exception
        }

        this.value
    }

    suspend fun updateNotificationCount(targetZCApplication: ZCApplication?) = remoteDataSource.updateNotificationCount(
        targetZCApplication
    ).run {
        if(this.isFailure){
            throw this.exception
        }

        this.value
    }

    suspend fun getNotificationFilters() = remoteDataSource.getNotificationFilters().run {
        if(this.isFailure){
            throw this.exception
        }
        this.value
    }

    suspend fun markNotificationReadOrUnRead(
        targetZCApplication: ZCApplication?,
        notification: ZCNotification
    ) = remoteDataSource.markNotificationReadOrUnRead(
        targetZCApplication,
        notification
    ).run {
        if(this.isFailure){
            throw this.exception
        }
        this.value
    }

    suspend fun markAllNotificationAsRead(targetApplication:ZCApplication?) = remoteDataSource.markAllNotificationAsRead(targetApplication).run {
        if(this.isFailure) throw this.exception
        this.value
    }

    /**
     * Despite the different name, this delegates to clearNotification with the same application
     * and notification.
     */
    suspend fun markClearNotification(
        targetApplication: ZCApplication?,
        notification: ZCNotification
    ) = remoteDataSource.clearNotification(
        targetApplication,
        notification
    ).run {
        if(this.isFailure){
            throw this.exception
        }

        this.value
    }

    /**
     * A null groupId or category is passed to the data source as is, and this method adds no
     * defaults.
     */
    suspend fun getNotificationDetails(targetApplication: ZCApplication?, groupId:String? ,notificationCategory : ZCNotificationCategory?) = remoteDataSource.getNotificationDetails(
        targetApplication,
        groupId,
        notificationCategory
    ).run {
        if(this.isFailure){
            throw this.exception
        }
        this.value
    }
}

/*
 * Drives the notifications list. fetchNotificationList loads the first page for selectedFilter
 * together with the filter choices, and loadMoreNotificationList loads later pages. Every other
 * action goes through the private run helper, which gives each call its own LiveData.
 * selectedFilter is read when the fetch block runs, so it should be set before
 * fetchNotificationList is called. Marking all as read and loading more change the list held in
 * notificationListLiveData in place, without setting a new value.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.a.utils.NotificationUtil
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

/**
 * The notifications tab: the list (all, unread or one application's, by the chosen filter), its
 * next pages, and marking, clearing and opening a notification.
 */
class NotificationViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the first page; later pages are returned separately and are not appended here.
     */
    val notificationListLiveData = MutableLiveData<Resource<ZCNotificationListInfo>>()
    val notificationFilterListLiveData = MutableLiveData<List<NotificationFilter>?>()
    var selectedFilter: NotificationFilter? = null

    fun fetchNotificationList(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val result = executeAsync(getApplication(), asyncProperties, notificationListLiveData) {
                val filters = NotificationUtil.getNotificationFilters(selectedFilter)
                // Posted before the list request, so the filters are published even if that
                // request fails. postValue works from any thread, unlike the value setter used
                // after executeAsync returns.
                notificationFilterListLiveData.postValue(filters?.filterList)
                // Null in place of an id asks for the list from its start.
                ZOHOCreator.getNotificationListNew(null, selectedFilter)
            }
            if (result != null) {
                notificationListLiveData.value = Resource.success(result, asyncProperties)
            }
        }
    }

    /** The page after the notification with the given id. */
    fun loadMoreNotificationList(asyncProperties: AsyncProperties, rfId: String, filter: NotificationFilter?): LiveData<Resource<ZCNotificationListInfo>> {
        return run(asyncProperties) {
            val page = ZOHOCreator.getNotificationListNew(rfId, filter)
            // Only the held list's isLastReached flag follows the new page; nothing is updated
            // when no list is held yet.
            notificationListLiveData.value?.data?.isLastReached = page.isLastReached
            page
        }
    }

    fun markReadOrUnReadNotification(notification: ZCNotification, asyncProperties: AsyncProperties): LiveData<Resource<Boolean>> {
        // the framework turns the notification's read flag once the server has it
        return run(asyncProperties) { ZOHOCreator.markReadOrUnReadNotification(notification) }
    }

    fun markAllNotificationAsRead(asyncProperties: AsyncProperties): LiveData<Resource<Boolean>> {
        return run(asyncProperties) {
            val isDone = ZOHOCreator.markAllNotificationAsRead()
            // Local read flags change only when the server reports success.
            if (isDone) notificationListLiveData.value?.data?.notifications?.forEach { it.isRead = true }
            isDone
        }
    }

    fun clearNotification(notification: ZCNotification, asyncProperties: AsyncProperties): LiveData<Resource<Boolean>> {
        return run(asyncProperties) { ZOHOCreator.clearNotification(notification) }
    }

    fun updateNotificationCount(asyncProperties: AsyncProperties): LiveData<Resource<Boolean>> {
        return run(asyncProperties) { ZOHOCreator.updateNotificationCount() }
    }

    /** The record a notification speaks of; opening it marks the notification read. */
    fun fetchNotificationRecordDetails(notification: ZCNotification, asyncProperties: AsyncProperties): LiveData<Resource<ZCAbstractNotificationDetail>> {
        return run(asyncProperties) {
            val detail = ZOHOCreator.getNotificationDetails(notification.rfId, notification.category)
            // Set only after the fetch returns, so a failed fetch leaves the flag unchanged.
            notification.isRead = true
            detail
        }
    }

    fun getCommentMentionImage(userId: Long): LiveData<Bitmap?> {
        return NotificationUtil.getCommentMentionImage(viewModelScope, userId)
    }

    /**
     * Each call gets a fresh LiveData, so results of separate actions never mix and the caller
     * must observe the one returned. Success is set on viewModelScope's main dispatcher, and only
     * for a non-null result; a false Boolean still counts as success.
     */
    private fun <T> run(asyncProperties: AsyncProperties, block: suspend () -> T): LiveData<Resource<T>> {
        val liveData = MutableLiveData<Resource<T>>()
        viewModelScope.launch {
            val result = executeAsync(getApplication(), asyncProperties, liveData) { block() }
            if (result != null) {
                liveData.value = Resource.success(result, asyncProperties)
            }
        }
        return liveData
    }
}

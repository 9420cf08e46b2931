/*
 * Keeps the unread count as a Resource in LiveData. fetchNotificationCount replaces it with the
 * framework's count, and postOnNotificationReceived adds one locally. The local bump needs a value
 * from an earlier fetch.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

/**
 * The count of unread notifications, shared by the whole app (ZCreatorApplication's store): the
 * dashboard's bottom bar and the section list show it.
 */
class NotificationCountViewModel(application: Application) : BaseViewModel(application) {

    val notificationCountLiveData = MutableLiveData<Resource<Int>>()

    fun fetchNotificationCount(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            executeAsync(getApplication(), asyncProperties, notificationCountLiveData) {
                // Success is set only for a non-null result, so a failure leaves whatever
                // executeAsync posted.
                ZOHOCreator.getNotificationCount(true)
            }?.let { notificationCountLiveData.value = Resource.success(it, asyncProperties) }
        }
    }

    /** A pushed notification that is not read yet adds one to the count. */
    fun postOnNotificationReceived(notification: ZCNotification?) {
        // Example: with a count of 4, an unread or null notification posts 5 and a read one
        // changes nothing. With no value yet, nothing is posted.
        if (notification != null && notification.isRead) return
        val current = notificationCountLiveData.value ?: return
        // postValue lets this run off the main thread. The asyncProperties of the last fetch are
        // kept.
        notificationCountLiveData.postValue(Resource.success((current.data ?: 0) + 1, current.asyncProperties))
    }
}

/*
 * Fetches the record behind one push notification and publishes it through
 * notificationDetailLiveData, which the loading screen observes. fetchNotificationDetails launches
 * in viewModelScope, so the request ends when the view model is cleared. executeAsync is given the
 * same LiveData. The success value is set here only when executeAsync returns a non-null result; a
 * null result sets nothing here.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.model.notification.ZCPushNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

/** The record of a tapped push notification, fetched before its screen opens. */
class NotificationDetailsLoadingScreenViewModel(application: Application) : BaseViewModel(application) {

    val notificationDetailLiveData = MutableLiveData<Resource<ZCAbstractNotificationDetail>>()

    fun fetchNotificationDetails(notification: ZCPushNotification, asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val result = executeAsync(getApplication(), asyncProperties, notificationDetailLiveData) {
                // The notification's rfId and category together select the record.
                ZOHOCreator.getNotificationDetails(notification.rfId, notification.category)
            }
            if (result != null) {
                notificationDetailLiveData.value = Resource.success(result, asyncProperties)
            }
        }
    }
}

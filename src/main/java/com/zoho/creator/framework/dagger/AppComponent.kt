/*
 * Declares a component with one getter per repository, so a single object hands out the user,
 * workspace, app list, notification and font info repositories.
 */
package com.zoho.creator.framework.dagger

import com.zoho.creator.framework.repository.FontInfoRepository
import com.zoho.creator.framework.repository.NotificationRepository
import com.zoho.creator.framework.repository.UserRepository
import com.zoho.creator.framework.repository.WorkSpaceRepository
import com.zoho.creator.framework.repository.ZCAppListRepository

interface AppComponent{
    fun getUserRepository(): UserRepository
    fun getWorkSpaceRepository(): WorkSpaceRepository
    fun getZCAppRepository(): ZCAppListRepository
    fun getNotificationRepository(): NotificationRepository
    fun getFontInfoRepository(): FontInfoRepository
}

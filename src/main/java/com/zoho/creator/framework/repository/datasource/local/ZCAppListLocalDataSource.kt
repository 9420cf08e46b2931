/*
 * Declares the local app list store used by ZCAppListRepository, keyed by a nullable workspace. It
 * checks whether a list is cached, reads it (which may throw ZCException) and saves a whole
 * network response.
 */
package com.zoho.creator.framework.repository.datasource.local

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.utils.NetworkResponse

interface ZCAppListLocalDataSource {

    fun isAppListAvailableInCache(workSpace: ZCWorkSpace?): Boolean

    @Throws(ZCException::class)
    fun getAppListInfo(workSpace: ZCWorkSpace?): AppListInfo?

    fun saveApplicationList(workSpace: ZCWorkSpace?, networkResponse: NetworkResponse<AppListInfo>)
}

/*
 * Returns a workspace's application list, fetching it from the remote source and caching it in an
 * optional local store. Without a local store, every call goes to the network and the network list
 * is returned directly. With a store, a successful response is saved and the list is read back
 * from the store. If the network list and the stored list differ in size, the network list is
 * returned.
 */
package com.zoho.creator.framework.repository

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource
import com.zoho.creator.framework.repository.datasource.remote.ZCAppListRemoteDataSource
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.ZOHOCreator

class ZCAppListRepository(private val remoteDataSource: ZCAppListRemoteDataSource,
                                 private val localDataSource: ZCAppListLocalDataSource?) {

    fun isAppListCacheAvailable(workSpace: ZCWorkSpace?): Boolean {
        return localDataSource?.isAppListAvailableInCache(workSpace) ?: false
    }

    @Throws(ZCException::class)
    suspend fun getApplicationList(workSpace: ZCWorkSpace?, isForcedSync: Boolean): List<ZCApplication>? {

        // A null local store counts as no cache, which forces the remote call below.
        val isAvailableInCache = localDataSource?.isAppListAvailableInCache(workSpace) ?: false
        var appListInfoFromNetwork: AppListInfo? = null

        if (isForcedSync.not() || isAvailableInCache.not()) {
            val response: NetworkResponse<AppListInfo> = remoteDataSource.getAppListInfo(workSpace)

            if (response.isFailure) {
                if (response.exception.isNetworkUnAvailableException && isAvailableInCache) {
                    //returning when it has Network error and list is already available in DB.When devices are currently in offline.
                } else {
                    throw response.exception
                }
            } else {
                appListInfoFromNetwork = response.value

                if (localDataSource == null) {
                    return response.value.appList
                } else {
                    localDataSource.saveApplicationList(workSpace, response)
                }
            }
        }

        var appListInfoFromCache: AppListInfo?
        appListInfoFromCache =  localDataSource?.getAppListInfo(workSpace)

        // A missing cache entry or a missing list is treated as an empty list.
        val appList = appListInfoFromCache?.appList ?: ArrayList()

        // For example, 5 apps from the network but 4 read back reports a non-fatal event and
        // returns the 5. A null network list also counts as different and is returned as null.
        if (appListInfoFromNetwork != null && appListInfoFromNetwork.appList?.size != appList.size) {
            ZOHOCreator.addJAnalyticsNonFatalException("App list fetching from DB mismatch", Exception())
            return appListInfoFromNetwork.appList
        }

        return appList
    }
}

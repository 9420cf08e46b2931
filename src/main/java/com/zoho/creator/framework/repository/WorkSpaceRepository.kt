/*
 * Serves workspace data to callers by combining a remote source with a local store. Single-item
 * lookups and company logo file names go only to the local store. getWorkSpaceInfo may call the
 * remote source and hands a successful response to the local store. It then returns whatever the
 * store holds, so the store is the one source of its result.
 */
package com.zoho.creator.framework.repository

import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.WorkSpacePair
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.repository.datasource.remote.WorkSpaceRemoteDataSource
import com.zoho.creator.framework.utils.NetworkResponse

class WorkSpaceRepository(private val remoteDataSource: WorkSpaceRemoteDataSource,
                                 private val localDataSource: WorkSpaceLocalDataSource) {

    fun getDefaultWorkSpace(): ZCWorkSpace? {
        return localDataSource.getDefaultWorkSpace()
    }

    fun getWorkSpaceId(workspaceName: String): String? {
        return localDataSource.getWorkSpaceId(workspaceName)
    }

    fun getWorkSpaceUsingName(workspaceName: String):ZCWorkSpace? {
        return localDataSource.getWorkSpaceUsingName(workspaceName)
    }

    suspend fun getWorkSpaceInfo(isForcedSync: Boolean): WorkSpaceInfo {

        val isAvailableInCache = localDataSource.isWorkSpaceListAvailableInCache()

        // The remote call is skipped only when isForcedSync is true and the list is already
        // cached. isForcedSync=false always fetches, and so does any call made while the cache is
        // empty.
        if (isForcedSync.not() || isAvailableInCache.not()) {
            val response: NetworkResponse<WorkSpaceInfo> = remoteDataSource.getWorkSpaceInfo()

            // An offline failure with a cached list falls through to the cached copy. Every other
            // failure, including being offline with no cache, is thrown to the caller.
            if (response.isFailure) {
                if (response.exception.isNetworkUnAvailableException && isAvailableInCache) {
                    //returning when it has Network error and list is already available in DB.When devices are currently in offline.
                } else {
                    throw response.exception
                }
            } else {
                localDataSource.saveWorkSpaceInfo(response)
            }
        }

        return  localDataSource.getWorkSpaceInfo()!!
    }

    /**
     * The logo file name is stored per workspace id.
     */
    suspend fun saveCompanyLogo(workSpaceId: String, fileName: String) {
        localDataSource.saveCompanyLogoFileName(workSpaceId, fileName)
    }
    suspend fun getCompanyLogoFileName(workSpaceId: String): String? {
        return localDataSource.getCompanyLogoFileName(workSpaceId)
    }

    suspend fun getWorkSpaceInfoForFetchingCompanyLogo(): List<WorkSpacePair> {
        return localDataSource.getWorkSpaceInfoForFetchingCompanyLogo()
    }
}

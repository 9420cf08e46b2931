/*
 * Serves user data, with workspace ids read and written only through the local source and the user
 * profile taken from cache or fetched remotely. getZohoUser saves a successful fetch locally and
 * then returns whatever the local source holds.
 */
package com.zoho.creator.framework.repository

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.repository.datasource.remote.UserRemoteDataSource
import com.zoho.creator.framework.user.ZOHOUser

class UserRepository(private val remoteDataSource: UserRemoteDataSource, private val localDataSource: UserLocalDataSource) {

    fun setDefaultWorkSpaceId( workSpaceId : String ) = localDataSource.setDefaultWorkSpaceId(workSpaceId)

    fun setMyWorkSpaceId( workSpaceId : String ) = localDataSource.setMyWorkSpaceId(workSpaceId)

    fun getDefaultWorkSpaceId() = localDataSource.getDefaultWorkSpaceId()

    fun getMyWorkSpaceId() = localDataSource.getMyWorkSpaceId()

    @Throws(ZCException::class)
    suspend fun getZohoUser(fromCache: Boolean): ZOHOUser {
        // Read once before fetching, this flag decides both the early cache return and the offline
        // fallback.
        val isCachedAvailable =localDataSource.isAvailableInCache()

        if (fromCache && isCachedAvailable) {
            return localDataSource.getUser()
        }

        val userInfo = remoteDataSource.getZohoUser()

        // Offline with a cached user: fall back to the cache instead of failing
        if (userInfo.isFailure){
            // If the network is unavailable and a cached user exists, nothing is thrown and the
            // older cached user is returned below. Any other failure is rethrown.
            if(!userInfo.exception.isNetworkUnAvailableException || !isCachedAvailable) {
                throw userInfo.exception
            }
        }else {
            // The whole result wrapper is passed to the local source.
            localDataSource.saveUser(userInfo)
        }

        // The user is read back from the local source even after a fresh fetch, so the returned
        // object always comes from the cache.
        return localDataSource.getUser()
    }
}

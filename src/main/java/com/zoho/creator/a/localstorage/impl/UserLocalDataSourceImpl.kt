/*
 * User data source with two tiers. A file-cached user from CacheManager takes precedence over the
 * user table in the database. Workspace IDs are always read and written in the database under the
 * current user's zuid. Saving a user writes to the table and deletes the file cache, so later
 * reads fall through to the database.
 */
package com.zoho.creator.a.localstorage.impl

import android.os.Looper
import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.a.localstorage.impl.db.utils.mapper.UserTableMapper
import com.zoho.creator.framework.cache.CacheManager
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.CacheHelper
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.NetworkResponse

class UserLocalDataSourceImpl(
    private val database: ZCDatabase
) : UserLocalDataSource {
    private val userDao = database.userDao()
    private val fileCache: CacheHelper = CacheManager.getFileCacheHelper()

    /**
     * When file user details exist, the database is never consulted, so off the main thread this
     * returns false even if the table holds a user.
     */
    override fun isAvailableInCache(): Boolean {
        if (CacheManager.getFileCacheHelper().isUserDetailsCacheAvailable) {
            // The file cache is only reported as available on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return false
            }
            return true
        } else {
            return userDao.isZohoUserCacheAvailable()
        }
    }

    @Throws(ZCException::class)
    fun getAllUsers(): MutableList<ZOHOUser> {
        // Unlike isAvailableInCache, this uses the file cache on any thread and returns it as a
        // single-element list.
        if (fileCache.isUserDetailsCacheAvailable) {
            return mutableListOf(fileCache.userDetails!!)
        } else {
            val users = userDao.getAllZohoUser()
            return UserTableMapper.convertUserTableList(users)
        }

    }

    @Throws(ZCException::class)
    override fun getUser(): ZOHOUser {
        return getAllUsers()[0]
    }

    override fun setDefaultWorkSpaceId(workSpaceId: String) {
        userDao.updateDefaultWorkSpaceId(database.requireCurrentUserZuid(), workSpaceId)
    }

    override fun setMyWorkSpaceId(workSpaceId: String) {
        userDao.updateMyWorkSpaceId(database.requireCurrentUserZuid(), workSpaceId)
    }

    override fun getDefaultWorkSpaceId(): String? {
        return userDao.getDefaultWorkSpaceId(database.requireCurrentUserZuid())
    }

    override fun getMyWorkSpaceId(): String? {
        return userDao.getMyWorkSpaceId(database.requireCurrentUserZuid())
    }

    /**
     * Only zohoUser.value is stored. Deleting the file cache afterwards stops a stale file user
     * from shadowing the newly saved row.
     */
    override fun saveUser(zohoUser: NetworkResponse<ZOHOUser>) {
        val userTable = UserTableMapper.convertZohoUser(zohoUser.value)
        userDao.insertOrUpdate(userTable)
        fileCache.deleteUserDetailsCache()
    }
}

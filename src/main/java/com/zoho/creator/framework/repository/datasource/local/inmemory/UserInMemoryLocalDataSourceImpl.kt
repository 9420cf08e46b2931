/*
 * Keeps the current user in memory only, as a single nullable field filled by saveUser. Every
 * other accessor reads through that field, so the workspace id setters and getters do nothing, or
 * return null, until a user has been saved.
 */
package com.zoho.creator.framework.repository.datasource.local.inmemory

import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.NetworkResponse

internal class UserInMemoryLocalDataSourceImpl : UserLocalDataSource {
    private var zohoUser: ZOHOUser? = null
    override fun isAvailableInCache(): Boolean {
        return zohoUser != null
    }

    /**
     * Throws when no user is cached, so check isAvailableInCache first.
     */
    override fun getUser(): ZOHOUser {
        return zohoUser!!
    }

    override fun setDefaultWorkSpaceId(workSpaceId: String) {
        zohoUser?.defaultWorkSpaceId = workSpaceId
    }

    override fun setMyWorkSpaceId(workSpaceId: String) {
        zohoUser?.myWorkSpaceId = workSpaceId
    }

    override fun getDefaultWorkSpaceId(): String? {
        return zohoUser?.defaultWorkSpaceId
    }

    override fun getMyWorkSpaceId(): String? {
       return zohoUser?.myWorkSpaceId
    }

    override fun saveUser(zohoUser: NetworkResponse<ZOHOUser>) {
        this.zohoUser = zohoUser.value
    }
}

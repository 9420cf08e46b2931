/*
 * Declares the local user cache: a network response is saved and read back as a ZOHOUser, which
 * may throw ZCException. It also stores the my and default workspace ids.
 */
package com.zoho.creator.framework.repository.datasource.local

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.NetworkResponse

interface UserLocalDataSource {

    fun saveUser(zohoUser: NetworkResponse<ZOHOUser>)

    @Throws(ZCException::class)
    fun getUser(): ZOHOUser

    fun isAvailableInCache(): Boolean

    fun getMyWorkSpaceId(): String?

    fun getDefaultWorkSpaceId(): String?

    fun setMyWorkSpaceId(workSpaceId: String)

    fun setDefaultWorkSpaceId(workSpaceId: String)
}

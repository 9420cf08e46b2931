/*
 * Fetches the current ZOHOUser from the network by suspending, wrapped in NetworkResponse.
 */
package com.zoho.creator.framework.repository.datasource.remote

import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.NetworkResponse

interface UserRemoteDataSource {
    suspend fun getZohoUser():NetworkResponse<ZOHOUser>
}

/*
 * Fetches, by suspending, the app list information for a workspace, wrapped in NetworkResponse.
 * The workspace argument may be null.
 */
package com.zoho.creator.framework.repository.datasource.remote

import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.utils.NetworkResponse

interface ZCAppListRemoteDataSource {
    suspend fun getAppListInfo(workSpace: ZCWorkSpace?):NetworkResponse<AppListInfo>
}

/*
 * Fetches, by suspending, the workspace list together with the default and personal workspaces as
 * one WorkSpaceInfo.
 */
package com.zoho.creator.framework.repository.datasource.remote

import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.utils.NetworkResponse

interface WorkSpaceRemoteDataSource {
    suspend fun getWorkSpaceInfo():NetworkResponse<WorkSpaceInfo>
}

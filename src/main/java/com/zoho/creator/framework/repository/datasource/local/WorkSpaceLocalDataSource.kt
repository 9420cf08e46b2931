/*
 * Declares the local workspace store used by WorkSpaceRepository. It saves a whole network
 * response, reports whether the list is cached, looks up workspaces by default or by name, and
 * keeps one company logo file name per workspace id.
 */
package com.zoho.creator.framework.repository.datasource.local

import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.WorkSpacePair
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.utils.NetworkResponse

interface WorkSpaceLocalDataSource {
    fun getDefaultWorkSpace(): ZCWorkSpace?

    fun getWorkSpaceId(workSpaceName: String): String?

    fun getWorkSpaceUsingName(workSpaceName: String): ZCWorkSpace?

    fun getWorkSpaceInfo(): WorkSpaceInfo?

    fun saveWorkSpaceInfo(networkResponse: NetworkResponse<WorkSpaceInfo>)

    fun isWorkSpaceListAvailableInCache(): Boolean

    fun saveCompanyLogoFileName(workSpaceId: String, fileName: String)

    fun getCompanyLogoFileName(workSpaceId: String): String?

    fun getWorkSpaceInfoForFetchingCompanyLogo(): List<WorkSpacePair>
}

/*
 * Maps workspace rows to framework objects and back. Table rows become ZCWorkSpace or
 * WorkSpacePair. A ZCWorkSpace becomes the detail or app list model, and a workspace id and file
 * name become a logo row. Ids and the C6 flag pass through unchanged, and the row's name fills
 * both name arguments of ZCWorkSpace.
 */
package com.zoho.creator.a.localstorage.impl.db.utils.mapper

import com.zoho.creator.a.localstorage.impl.db.user.entities.CompanyLogosTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.WorkSpaceTable
import com.zoho.creator.a.localstorage.impl.db.user.model.AppListWorkSpaceInfo
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceDetail
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceMinimal
import com.zoho.creator.framework.model.WorkSpacePair
import com.zoho.creator.framework.model.ZCWorkSpace

internal object WorkSpaceTableMapper {

    /** The user is the super admin of their own workspace. */
    fun convertWorkSpaceTable(myWorkSpaceId: String?, workSpaceTable: WorkSpaceTable): ZCWorkSpace {
        val workSpace = ZCWorkSpace(workSpaceTable.id, workSpaceTable.name, workSpaceTable.name)
        workSpace.isC6WorkSpace = workSpaceTable.isC6Workspace
        // Example: myWorkSpaceId "w1" with a row whose id is "w1" gives true. A null myWorkSpaceId
        // gives false for every row.
        workSpace.isSuperAdmin = myWorkSpaceId != null && myWorkSpaceId == workSpaceTable.id
        return workSpace
    }

    fun convertZCWorkSpaceDetail(workSpace: ZCWorkSpace, sequenceNumber: Int, updatedTime: Long): WorkSpaceDetail {
        return WorkSpaceDetail(workSpace.workSpaceId, workSpace.name, workSpace.isC6WorkSpace, sequenceNumber, updatedTime)
    }

    fun convertZCWorkSpaceForAppList(workSpace: ZCWorkSpace, updatedTime: Long): AppListWorkSpaceInfo {
        // isSuperAdmin comes from the ZCWorkSpace, so pass one made by convertWorkSpaceTable to
        // carry that flag over.
        return AppListWorkSpaceInfo(workSpace.workSpaceId, workSpace.name, workSpace.isSuperAdmin, workSpace.isC6WorkSpace)
    }

    fun convertCompanyLogoTable(workSpaceId: String, fileName: String): CompanyLogosTable {
        return CompanyLogosTable(workSpaceId, fileName)
    }

    fun convertWorkSpaceMinimalTable(workSpaceMinimal: WorkSpaceMinimal): WorkSpacePair {
        return WorkSpacePair(workSpaceMinimal.id, workSpaceMinimal.name)
    }
}

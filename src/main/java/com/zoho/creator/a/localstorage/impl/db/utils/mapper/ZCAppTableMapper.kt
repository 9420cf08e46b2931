/*
 * Converts between ZCApplication and AppTableWithOtherInfo, which bundles the ZCAppTable row, its
 * AccessibleEnvironmentsTable rows and a minimal workspace record. Writing numbers each
 * environment by list position from 1 and stamps the app row and every environment row with the
 * same updatedTime. Reading sorts those rows by that number to rebuild listOfEnvironments in saved
 * order, and takes the workspace name from the joined workspace record instead of the app row.
 */
package com.zoho.creator.a.localstorage.impl.db.utils.mapper

import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.ZCAppTable
import com.zoho.creator.a.localstorage.impl.db.user.model.AppTableWithOtherInfo
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceMinimal
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import java.util.ArrayList

internal object ZCAppTableMapper {

    /**
     * The fourth constructor argument is always false here, and a null accessibleInfo leaves
     * listOfEnvironments unset.
     */
    fun convertZCTable(appTableWithInfo: AppTableWithOtherInfo): ZCApplication {
        val appTable = appTableWithInfo.appTable
        val application = ZCApplication(
            appTableWithInfo.workSpace.name,
            appTable.displayName,
            appTable.linkName,
            false,
            appTable.creationDate
        )
        application.currentEnvironment = appTable.currentEnvironment
        application.workspaceId = appTable.workSpaceId
        application.applicationID = appTable.applicationId
        application.appCategory = appTable.category
        application.appIconType = appTable.iconType
        application.appIconText = appTable.iconText
        application.logoPreference = appTable.logoPref
        application.appIconForegroundColor = appTable.iconForegroundColor
        application.appIconBgColor = appTable.iconBgColor
        application.createdBy = appTable.createdBy
        application.timeZone = appTable.timeZone
        application.dateFormat = appTable.dateFormat
        application.appSharedGroupName = appTable.sharedGroupName
        // The stored owner flag, taken from isAppOwner when writing, is read back into isAdmin.
        application.isAdmin = appTable.isOwner
        // Environments are reordered by sequenceNumber so the list keeps the order it was saved
        // in.
        val environmentsInfo = appTableWithInfo.accessibleInfo?.sortedBy { it.sequenceNumber }
        environmentsInfo?.let { environments ->
            val listOfEnvironments = arrayListOf<ZCEnvironment>()
            environments.forEach { item ->
                listOfEnvironments.add(item.environment)
            }
            application.listOfEnvironments = listOfEnvironments
        }

        return application
    }

    /**
     * sequenceNumber is stored on the app row as given; workspaceId, appLinkName, appName and
     * appOwner must be non-null or their !! checks throw NullPointerException.
     */
    fun convertZCApplication(zcApp: ZCApplication, sequenceNumber: Int, updatedTime: Long): AppTableWithOtherInfo {
        val applicationId = zcApp.applicationID;
        val workspaceId = zcApp.workspaceId!!;
        val linkName = zcApp.appLinkName!!;
        val displayName = zcApp.appName!!;
        // Derived only from appCategory: 1 or 3 gives true, so category 2 gives false.
        // convertZCTable does not read it back.
        val isSharedToAdmin =
            zcApp.appCategory == 1 || zcApp.appCategory == 3
        val category = zcApp.appCategory
        val isOwner = zcApp.isAppOwner
        val iconType = zcApp.appIconType
        val iconText = zcApp.appIconText
        val logoPref = zcApp.logoPreference
        val iconForegroundColor = zcApp.appIconForegroundColor
        val iconBgColor = zcApp.appIconBgColor
        val creationDate = zcApp.createdTime
        val sharedGroupName = zcApp.appSharedGroupName
        val dateFormat = zcApp.dateFormat
        val timeZone = zcApp.timeZone
        val createdBy = zcApp.createdBy;
        val currentEnvironment = zcApp.currentEnvironment;

        val zcAppTable = ZCAppTable(
            applicationId,
            workspaceId,
            linkName,
            displayName,
            category,
            isSharedToAdmin,
            isOwner,
            iconType,
            iconText,
            logoPref,
            iconForegroundColor,
            iconBgColor,
            creationDate,
            sharedGroupName,
            dateFormat,
            timeZone,
            createdBy,
            currentEnvironment,
            sequenceNumber
        )
        // The same updatedTime is also given to every environment row below.
        zcAppTable.rowDataUpdatedTime = updatedTime


        // Stays null when listOfEnvironments is null, so no environment rows are produced; an
        // empty list instead gives an empty, non-null list.
        var accessibleEnvironments: ArrayList<AccessibleEnvironmentsTable>? = null
        zcApp.listOfEnvironments?.let { list ->
            val environmentsTable = arrayListOf<AccessibleEnvironmentsTable>()
            list.forEachIndexed { index, zcEnvironment ->
                val item = AccessibleEnvironmentsTable(
                    zcEnvironment,
                    applicationId, index + 1, updatedTime
                )
                environmentsTable.add(item)
            }
            accessibleEnvironments = environmentsTable
        }
        return AppTableWithOtherInfo(
            zcAppTable, accessibleEnvironments,
            WorkSpaceMinimal(workspaceId, zcApp.appOwner!!)
        )
    }

}

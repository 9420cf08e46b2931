/*
 * Reads and writes the current user's workspace list and company-logo file names through three
 * DAOs taken from one ZCDatabase. WorkSpaceTableMapper converts rows to and from the framework
 * models. Most workspace reads, and saveWorkSpaceInfo, are keyed by the zuid from
 * requireCurrentUserZuid, so a current user must be set before those calls. getWorkSpaceInfo
 * checks the user's cache flag first and returns null without it. saveWorkSpaceInfo upserts the
 * fetched list, deletes by the fetch time and then records that time on the user row.
 */
package com.zoho.creator.a.localstorage.impl

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.a.localstorage.impl.db.common.dao.UserDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.CompanyLogosDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.WorkSpaceDao
import com.zoho.creator.a.localstorage.impl.db.utils.mapper.WorkSpaceTableMapper
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.WorkSpacePair
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.utils.NetworkResponse

class WorkSpaceLocalDataSourceImpl(private val database: ZCDatabase) : WorkSpaceLocalDataSource {

    private val userDao: UserDao = database.userDao()
    private val workSpaceDao: WorkSpaceDao = database.workspaceDao()
    private val companyLogosDao:CompanyLogosDao = database.companyLogosDao()

    override fun isWorkSpaceListAvailableInCache(): Boolean {
       // The check is made for the current user's zuid only; other users' cached lists do not
       // count.
       return userDao.isWorkListCacheExists(database.requireCurrentUserZuid())
    }

    override fun getWorkSpaceInfo(): WorkSpaceInfo? {
        if (isWorkSpaceListAvailableInCache().not()) {
            return null
        }
        val zuid = database.requireCurrentUserZuid()
        val workSpaceList = ArrayList<ZCWorkSpace>()
        // The my-workspace row is converted with its own id as the first mapper argument, while
        // the default and list rows get myWorkSpace's id, or null when the user has no
        // my-workspace row.
        val myWorkSpace = workSpaceDao.getMyWorkSpace(zuid)?.let {
            WorkSpaceTableMapper.convertWorkSpaceTable(
                it.id,
                it
            )
        }
        val defaultWorkSpace = workSpaceDao.getDefaultWorkSpace(zuid)?.let {
            WorkSpaceTableMapper.convertWorkSpaceTable(
                myWorkSpace?.workSpaceId,
                it
            )
        }
        // Unlike the two lookups above, this list query is not given the zuid.
        val list = workSpaceDao.getWorkSpaceInfo()
        for (workSpace in list) {
            workSpaceList.add(
                WorkSpaceTableMapper.convertWorkSpaceTable(
                    myWorkSpace?.workSpaceId,
                    workSpace
                )
            )
        }
        val workSpaceInfo =
            WorkSpaceInfo(
                myWorkSpace,
                defaultWorkSpace,
                workSpaceList
            )
        return workSpaceInfo
    }

    override fun getDefaultWorkSpace(): ZCWorkSpace? {
        // The my-workspace id here comes from the user row rather than from the workspace table
        // that getWorkSpaceInfo reads.
        val myWorkSpaceId = userDao.getMyWorkSpaceId(database.requireCurrentUserZuid())
        val defaultWorkSpace = workSpaceDao.getDefaultWorkSpace(database.requireCurrentUserZuid())
        return defaultWorkSpace?.let { WorkSpaceTableMapper.convertWorkSpaceTable(myWorkSpaceId, it) }
    }

    override fun getWorkSpaceUsingName(workspaceName: String): ZCWorkSpace? {
        val workSpace = workSpaceDao.getWorkSpaceUsingName(workspaceName)
        // The first mapper argument is the row's own id, as for the my-workspace row in
        // getWorkSpaceInfo.
        return workSpace?.let { WorkSpaceTableMapper.convertWorkSpaceTable(it.id, it) }
    }

    override fun getWorkSpaceId(workSpaceName: String): String? {
        return workSpaceDao.getWorkSpaceId(workSpaceName)
    }

    override fun saveWorkSpaceInfo(workSpaceNetworkRes: NetworkResponse<WorkSpaceInfo>) {
        val zuid = database.requireCurrentUserZuid()
        val workSpaceInfo = workSpaceNetworkRes.value
        // Positions are one-based in response order, so a three-item list is stored as 1, 2, 3,
        // and every row carries the same networkInitiatedTime.
        val listOfWorkSpaces = workSpaceInfo.workSpaceList.mapIndexed { index, zcWorkSpace ->
            WorkSpaceTableMapper.convertZCWorkSpaceDetail(
                zcWorkSpace,
                index + 1,
                workSpaceNetworkRes.networkInitiatedTime
            )
        }
        workSpaceDao.insertOrUpdateGeneric(listOfWorkSpaces)
        // delete receives the same fetch time the new rows were stamped with, so it has to follow
        // the upsert.
        workSpaceDao.delete(workSpaceNetworkRes.networkInitiatedTime)
        userDao.updateWorkSpaceListCacheUpdatedTime(zuid, workSpaceNetworkRes.networkInitiatedTime)
        // Each id is written only when present, so a response without a default or my workspace
        // leaves the stored id unchanged.
        workSpaceInfo.defaultWorkSpace?.workSpaceId?.let {
            userDao.updateDefaultWorkSpaceId(zuid, it)
        }

        workSpaceInfo.myWorkSpace?.workSpaceId?.let {
            userDao.updateMyWorkSpaceId(zuid, it)
        }
    }

    override fun getCompanyLogoFileName(workSpaceId: String): String? {
        // Returns null when no logo row exists for the id.
        return companyLogosDao.getCompanyLogoFileName(workSpaceId)?.fileName
    }

    override fun saveCompanyLogoFileName(workSpaceId: String, fileName: String) {
        // Saving twice for one workspace id goes through insertOrUpdate with the new file name.
        companyLogosDao.insertOrUpdate(WorkSpaceTableMapper.convertCompanyLogoTable(workSpaceId, fileName))
    }

    override fun getWorkSpaceInfoForFetchingCompanyLogo(): List<WorkSpacePair> {
        val workspaceListForFetchingCompanyLogo = workSpaceDao.getWorkspaceListForFetchingCompanyLogo()
        // Each minimal row becomes one WorkSpacePair, keeping the DAO's order.
        return workspaceListForFetchingCompanyLogo.map { WorkSpaceTableMapper.convertWorkSpaceMinimalTable(it) }
    }

}

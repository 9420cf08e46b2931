/*
 * Serves and stores per-workspace application lists, combining a file cache from CacheManager with
 * the user, workspace, app and accessible-environment tables. On reads, a file-cached list wins
 * and is returned as is. Otherwise the list is built from database rows using the default and
 * my-workspace ids and the user's C6 flag. saveApplicationList writes those ids and flags, the
 * workspace and app rows and stale-row deletions, all stamped with one fetch time. It ends by
 * deleting the file cache, so later reads come from the database.
 */
package com.zoho.creator.a.localstorage.impl

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.a.localstorage.impl.db.common.dao.UserDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.AccessibleEnvironmentDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.WorkSpaceDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.ZCAppDao
import com.zoho.creator.a.localstorage.impl.db.utils.mapper.WorkSpaceTableMapper
import com.zoho.creator.a.localstorage.impl.db.utils.mapper.ZCAppTableMapper
import com.zoho.creator.framework.cache.CacheManager
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource
import com.zoho.creator.framework.utils.NetworkResponse

class ZCAppListLocalDataSourceImpl(private val database: ZCDatabase) : ZCAppListLocalDataSource {

    private val userDao: UserDao = database.userDao()
    private val workSpaceDao: WorkSpaceDao = database.workspaceDao()
    private val appDao: ZCAppDao = database.appDao()
    private val accessibleEnvDao: AccessibleEnvironmentDao = database.accessibleEnvironmentsDao()
    private val fileCacheImpl = CacheManager.getFileCacheHelper()

    override fun isAppListAvailableInCache(workSpace: ZCWorkSpace?): Boolean {
        // The file cache is consulted before any database lookup.
        val isAppListCacheAvailable = fileCacheImpl.isAppListCacheAvailable(workSpace)
        if (isAppListCacheAvailable) {
            return true
        }
        // Without a given workspace, the user's stored default workspace id is used.
        var workSpaceId = workSpace?.workSpaceId ?: userDao.getDefaultWorkSpaceId(database.requireCurrentUserZuid())

        // With no workspace id at all, any stored application of mobile app type 1 counts as a
        // cached list.
        if (workSpaceId.isNullOrEmpty()) {
            return appDao.isApplicationExistsForMobileAppType(1)
        }

        return workSpaceDao.isAppListCacheExists(workSpaceId)
    }

    override fun getAppListInfo(workSpace: ZCWorkSpace?): AppListInfo? {

        // This check always passes null, whatever workspace was asked for.
        if (fileCacheImpl.isAppListCacheAvailable(null)) {
            val applicationList = fileCacheImpl.getApplicationList(null)
            if (applicationList == null) {
                return null
            } else {
                return applicationList
            }
        }

        val zuid = database.requireCurrentUserZuid()
        // var because it is replaced below by the chosen workspace's own C6 flag when there is
        // one.
        var isC6 = userDao.isC6Account(zuid)
        val defaultWorkspace = database.workspaceDao().getDefaultWorkSpace(zuid)?.let {
            WorkSpaceTableMapper.convertWorkSpaceTable(
                null,
                it
            )
        }

        val myWorkspaceId = database.workspaceDao().getMyWorkSpace(zuid)?.id

        val applicationList = ArrayList<ZCApplication>()
        // The query receives the requested workspace id, the default and my-workspace ids, and the
        // account C6 flag together.
        val applicationListTables = database.appDao().getApplicationList(
            workSpace?.workSpaceId,
            defaultWorkspace?.workSpaceId,
            myWorkspaceId,
            isC6
        )

        for (applicationListTable in applicationListTables) {
            applicationList.add(ZCAppTableMapper.convertZCTable(applicationListTable))
        }

        // The requested workspace, or the stored default when none was given.
        val workspace = if (workSpace == null) {
            defaultWorkspace
        } else {
            workSpace
        }
        // True when there is no workspace at all, or when a default exists and the stored
        // my-workspace id equals the chosen workspace's id; for example, with no request, default
        // W1 and stored id W1, the result is true.
        val isSuperAdmin = workspace == null || ((defaultWorkspace != null) && (database.userDao().getMyWorkSpaceId(zuid) == workspace.workSpaceId))
        isC6 = if (workspace != null) {
            workspace.isC6WorkSpace
        } else {
            isC6
        }

        // The rows above are built even when this fails; the method then returns null.
        val isAppListInCache = isAppListAvailableInCache(workSpace)

        return if (isAppListInCache) {
            AppListInfo(
                defaultWorkspace,
                isSuperAdmin,
                isC6,
                applicationList
            )
        } else {
            null
        }
    }

    override fun saveApplicationList(workSpace: ZCWorkSpace?, appListRes: NetworkResponse<AppListInfo>) {
        val zuid = database.requireCurrentUserZuid()
        val value = appListRes.value
        // Falls back to the response's default workspace when the caller passed none.
        var workspaceForInsertion = workSpace ?: value.defaultWorkSpace
        val defaultWorkspace = value.defaultWorkSpace

        if (defaultWorkspace != null) {
            userDao.updateDefaultWorkSpaceId(zuid, defaultWorkspace.workSpaceId)
        }

        // Prefers the inserted workspace if it is super-admin, then the response default if it is;
        // with neither, the stored my-workspace id is left unchanged.
        val myWorkspace = if (workspaceForInsertion?.isSuperAdmin == true) {
            workspaceForInsertion
        } else if (value.defaultWorkSpace?.isSuperAdmin == true) {
            value.defaultWorkSpace
        } else {
            null
        }

        if (myWorkspace != null) {
            userDao.updateMyWorkSpaceId(zuid, myWorkspace.workSpaceId)
        }


        // The account-level C6 flag is written only for super-admin responses.
        if (value.isSuperAdmin) {
            userDao.updateIsC6Account(zuid, value.isC6WorkSpace)
        }

        // Read after updateMyWorkSpaceId above, so it sees any id just written.
        val isMyWorkspace = workspaceForInsertion != null && (workspaceForInsertion.workSpaceId == userDao.getMyWorkSpaceId(zuid))
        if (workspaceForInsertion != null) {
            workSpaceDao.insertOrUpdateGeneric(
                WorkSpaceTableMapper.convertZCWorkSpaceForAppList(
                    workspaceForInsertion,
                    appListRes.networkInitiatedTime
                )
            )
        }

        val appList = value.appList
        if (appList != null) {
            // Apps get one-based positions in response order and the fetch time as their stamp.
            val tableModels = appList.mapIndexed { index, application ->
                ZCAppTableMapper.convertZCApplication(
                    application, index + 1, appListRes.networkInitiatedTime
                )
            }
            val workspaceInfo = tableModels.map { it.workSpace }
            val accessibleInfo = tableModels.flatMap { it.accessibleInfo ?: emptyList() }
            // Apps from this list are stored with mobile app type 1
            val appInfo = tableModels.map { it.appTable.also { it.zcMobileAppType = 1 } }

            // Workspace rows are written before the app rows and environments that belong to them.
            workSpaceDao.insertOrUpdateGeneric(workspaceInfo)
            appDao.insertOrUpdate(appInfo)
            accessibleEnvDao.insertOrUpdate(accessibleInfo)
        }


        // A non-C6 response for the my-workspace, or with no workspace, clears type-1 apps by
        // fetch time across workspaces; otherwise deletion is limited to the inserted workspace's
        // id.
        if (value.isC6WorkSpace.not() && (isMyWorkspace || (workspaceForInsertion == null))) {
            appDao.deleteForC5(1, appListRes.networkInitiatedTime)
        } else {
            appDao.delete(workspaceForInsertion!!.workSpaceId, 1, appListRes.networkInitiatedTime)
        }

        workspaceForInsertion?.let {
            // Records the fetch time on the workspace row only when one was inserted.
            workSpaceDao.updateAppListNetworkFetchedTime(it.workSpaceId, appListRes.networkInitiatedTime)
        }

        // Deleting the file cache makes later cache checks and reads fall through to the tables
        // written here.
        fileCacheImpl.deleteAppListCache()
    }
}

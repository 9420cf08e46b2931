package com.zoho.creator.a.localstorage.impl.db.user.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.zoho.creator.a.localstorage.impl.db.user.entities.WorkSpaceTable
import com.zoho.creator.a.localstorage.impl.db.user.model.AppListWorkSpaceInfo
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceDetail
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceMinimal
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao
import com.zoho.creator.a.localstorage.impl.db.utils.GenericDaoOperation

/**
 * The partial models write only their own columns of WorkSpaceTable, so other columns keep their
 * stored values on update.
 */
@Dao
abstract class WorkSpaceDao : BaseDao<WorkSpaceTable>(), GenericDaoOperation {

    @Query("Select * from workspaces")
    abstract fun getWorkSpaceInfo(): List<WorkSpaceTable>

    /**
     * If several workspaces share a name, only one row's id is returned.
     */
    @Query("Select workspace_id from workspaces where workspace_name = :workspaceName")
    abstract fun getWorkSpaceId(workspaceName: String): String?

    @Query("DELETE from workspaces where rowid  = :id")
    abstract fun delete(id: Long)

    /**
     * Stores when the app list was last fetched over the network; isAppListCacheExists reads it
     * back.
     */
    @Query("UPDATE workspaces set last_app_list_cached_time = :time Where workspace_id = :workspaceId")
    abstract fun updateAppListNetworkFetchedTime(workspaceId: String, time: Long)

    @Query(
        "Select last_app_list_cached_time from " +
                "workspaces where workspace_id = :workspaceId"
    )
    /**
     * Room returns 0 when no row matches, which isAppListCacheExists treats as no cache.
     */
    abstract fun getLastAppListCacheUpdatedTime(workspaceId: String): Long

    /**
     * Looks up this user's workspace flagged as the default.
     */
    @Query("Select * from workspaces Where user_id = :zuid AND is_default_workspace = 1")
    abstract fun getDefaultWorkSpace(zuid: String):WorkSpaceTable?

    @Query("Select * from workspaces Where user_id = :zuid AND is_my_workspace = 1")
    abstract fun getMyWorkSpace(zuid: String):WorkSpaceTable?


    @Query("Select * from workspaces Where workspace_name = :workspaceName")
    abstract fun getWorkSpaceUsingName(workspaceName: String):WorkSpaceTable?

    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertWorkSpaceMinimal(minimal: WorkSpaceMinimal): Long

    /**
     * REPLACE deletes the clashing row and inserts a fresh one, so columns this model does not
     * carry go back to their defaults.
     */
    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertWorkSpaceDetail(detail: WorkSpaceDetail): Long

    /**
     * Same REPLACE behaviour as the detail insert: unshared columns are reset.
     */
    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAppListWorkSpaceInfo(info: AppListWorkSpaceInfo): Long

    /**
     * These overloads are chosen by the static type of the argument, so updateGeneric(o: TG) below
     * calls these and does not recurse.
     */
    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(minimal: WorkSpaceMinimal)

    /**
     * Writes only the columns WorkSpaceDetail maps, matched on primary key.
     */
    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(detail: WorkSpaceDetail)

    /**
     * Writes only the columns AppListWorkSpaceInfo maps.
     */
    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(info: AppListWorkSpaceInfo)

    /**
     * Workspaces whose show_company_logo is 2; returns just id and cache time.
     */
    @Query("Select workspace_id, last_app_list_cached_time from workspaces where show_company_logo = 2")
    abstract fun getWorkspaceListForFetchingCompanyLogo(): List<WorkSpaceMinimal>

    /**
     * True only for a positive stored time; a missing row or a 0 time reads as no cache.
     */
    fun isAppListCacheExists(workspaceId: String) = getLastAppListCacheUpdatedTime(workspaceId) > 0

    override fun <TG> insertOrUpdateGeneric(o: TG) {
        super.insertOrUpdateGeneric(o)
    }

    override fun <TG> insertOrUpdateGeneric(list: List<TG>) {
        super.insertOrUpdateGeneric(list)
    }

    /**
     * Any type other than the three workspace models throws UnsupportedOperationException.
     */
    override fun <TG> insertGeneric(o: TG): Long {
        return when (o) {
            is WorkSpaceMinimal -> insertWorkSpaceMinimal(o)
            is WorkSpaceDetail -> insertWorkSpaceDetail(o)
            is AppListWorkSpaceInfo -> insertAppListWorkSpaceInfo(o)
            else -> throw UnsupportedOperationException()
        }
    }

    /**
     * Unknown types throw UnsupportedOperationException rather than being ignored.
     */
    override fun <TG> updateGeneric(o: TG) {
        when (o) {
            is WorkSpaceMinimal -> updateGeneric(o)
            is WorkSpaceDetail -> updateGeneric(o)
            is AppListWorkSpaceInfo -> updateGeneric(o)
            else -> throw UnsupportedOperationException()
        }
    }
}

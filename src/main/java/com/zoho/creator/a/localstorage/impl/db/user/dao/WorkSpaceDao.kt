/*
 * Caches the workspace list and per-workspace app-list fetch times in the workspaces table, and
 * resolves a user's default or own workspace through a subquery on users. The partial models
 * WorkSpaceMinimal, WorkSpaceDetail and AppListWorkSpaceInfo are written into the full table with
 * entity-targeted insert and update, so Room fills only the columns each model carries. The
 * generic overrides dispatch on runtime type to those typed methods and throw
 * UnsupportedOperationException for anything else.
 */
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

@Dao
abstract class WorkSpaceDao : BaseDao<WorkSpaceTable>(), GenericDaoOperation {

    @Query("Select * from workspaces")
    abstract fun getWorkSpaceInfo(): List<WorkSpaceTable>

    /**
     * When several rows share the name, the id of one of them is returned; null when none matches.
     */
    @Query("Select id from workspaces where name = :workspaceName")
    abstract fun getWorkSpaceId(workspaceName: String): String?

    @Query("DELETE from workspaces where row_data_updated_time < :lastUpdatedTime")
    abstract fun delete(lastUpdatedTime: Long)

    /**
     * Stores the fetch time later read by isAppListCacheExists; an unknown workspaceId updates
     * nothing.
     */
    @Query("UPDATE workspaces set app_list_cache_last_updated_time = :time Where id = :workspaceId")
    abstract fun updateAppListNetworkFetchedTime(workspaceId: String, time: Long)

    @Query(
        "Select app_list_cache_last_updated_time from " +
                "workspaces where id = :workspaceId"
    )
    abstract fun getLastAppListCacheUpdatedTime(workspaceId: String): Long

    /**
     * The subquery yields the user's default_workspace_id; if the user row is missing or the id is
     * null, id = NULL matches no row and the result is null.
     */
    @Query("Select * from workspaces Where id = (Select default_workspace_id from users where user_id = :zuid)")
    abstract fun getDefaultWorkSpace(zuid: String):WorkSpaceTable?

    @Query("Select * from workspaces Where id = (Select my_workspace_id from users where user_id = :zuid)")
    abstract fun getMyWorkSpace(zuid: String):WorkSpaceTable?


    @Query("Select * from workspaces Where name = :workspaceName")
    abstract fun getWorkSpaceUsingName(workspaceName: String):WorkSpaceTable?

    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertWorkSpaceMinimal(minimal: WorkSpaceMinimal): Long

    /**
     * IGNORE means an insert whose primary key already exists returns -1 and leaves the row
     * unchanged, so refreshing an existing workspace needs an update.
     */
    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertWorkSpaceDetail(detail: WorkSpaceDetail): Long

    @Insert(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAppListWorkSpaceInfo(info: AppListWorkSpaceInfo): Long

    /**
     * These typed overloads share the name of the generic override below; for a smart-cast
     * argument Kotlin picks the more specific typed overload, so the override's branches call
     * these rather than recursing.
     */
    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(minimal: WorkSpaceMinimal)

    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(detail: WorkSpaceDetail)

    @Update(entity = WorkSpaceTable::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateGeneric(info: AppListWorkSpaceInfo)

    /**
     * Selects only rows with show_company_logo equal to 2, reading just id and name into
     * WorkSpaceMinimal.
     */
    @Query("Select id, name from workspaces where show_company_logo = 2")
    abstract fun getWorkspaceListForFetchingCompanyLogo(): List<WorkSpaceMinimal>

    /**
     * True only after a positive time was stored by updateAppListNetworkFetchedTime; 0 or a
     * negative value reads as no cache.
     */
    fun isAppListCacheExists(workspaceId: String) = getLastAppListCacheUpdatedTime(workspaceId) > 0

    override fun <TG> insertOrUpdateGeneric(o: TG) {
        super.insertOrUpdateGeneric(o)
    }

    override fun <TG> insertOrUpdateGeneric(list: List<TG>) {
        super.insertOrUpdateGeneric(list)
    }

    /**
     * Dispatches on the runtime type of o; for example, a WorkSpaceDetail goes to
     * insertWorkSpaceDetail and returns its row id or -1.
     */
    override fun <TG> insertGeneric(o: TG): Long {
        return when (o) {
            is WorkSpaceMinimal -> insertWorkSpaceMinimal(o)
            is WorkSpaceDetail -> insertWorkSpaceDetail(o)
            is AppListWorkSpaceInfo -> insertAppListWorkSpaceInfo(o)
            else -> throw UnsupportedOperationException()
        }
    }

    override fun <TG> updateGeneric(o: TG) {
        when (o) {
            is WorkSpaceMinimal -> updateGeneric(o)
            is WorkSpaceDetail -> updateGeneric(o)
            is AppListWorkSpaceInfo -> updateGeneric(o)
            else -> throw UnsupportedOperationException()
        }
    }
}

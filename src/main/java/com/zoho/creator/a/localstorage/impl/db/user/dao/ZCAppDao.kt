/*
 * Room DAO for the zc_applications table. It provides bulk deletes of rows older than a refresh
 * run, a check that any row of a mobile app type exists, and ordered list reads.
 * getApplicationList picks one of the two list queries. Both list queries are marked @Transaction
 * because each returns AppTableWithOtherInfo, which Room builds from more than one query.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.zoho.creator.a.localstorage.impl.db.user.entities.ZCAppTable
import com.zoho.creator.a.localstorage.impl.db.user.model.AppTableWithOtherInfo
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao

@Dao
abstract class ZCAppDao : BaseDao<ZCAppTable>() {

    /**
     * Rows written in the current run carry a newer row_data_updated_time than lastRunDate, so
     * they survive. For example, with lastRunDate 1000, a row at 1200 stays and a row still at -1
     * goes.
     */
    @Query("DELETE FROM zc_applications WHERE workspace_id=? AND zc_mobile_app_type=? AND row_data_updated_time<?")
    abstract fun delete(workspaceId: String, mobileAppType: Int, lastRunDate: Long)

    @Query("DELETE FROM zc_applications WHERE zc_mobile_app_type=? AND row_data_updated_time < ? AND workspace_id in (SELECT id FROM workspaces WHERE is_c6_workspace='0')")
    abstract fun deleteForC5(mobileAppType: Int, lastRunDate: Long)

    @Query("SELECT count(*) > 0 FROM zc_applications WHERE zc_mobile_app_type=?")
    abstract fun isApplicationExistsForMobileAppType(appType: Int): Boolean

    @Transaction
    @Query("SELECT zc_applications.* from zc_applications INNER JOIN workspaces as ws ON ws.id=workspace_id WHERE ws.is_c6_workspace='0' ORDER BY sequence_number")
    abstract fun getApplicationListForC5Internal(): List<AppTableWithOtherInfo>

    @Transaction
    @Query("SELECT * from zc_applications WHERE workspace_id=? ORDER BY sequence_number")
    abstract fun getApplicationListInternal(workSpaceId: String): List<AppTableWithOtherInfo>

    /**
     * Outside C6 the user's own workspace (or none) lists the applications of every C5 workspace;
     * otherwise the applications of the asked workspace, or of the default one.
     */
    fun getApplicationList(workSpaceId: String?, defaultWorkSpaceId: String?, myWorkSpaceId: String?,
                           isC6: Boolean): List<AppTableWithOtherInfo> {
        // Example: workSpaceId null, defaultWorkSpaceId "w1", myWorkSpaceId "w1" and isC6 false.
        // The workspace becomes "w1", which matches myWorkSpaceId, so the C5 list runs. With isC6
        // true, only w1's rows are read.
        val workspace = workSpaceId ?: defaultWorkSpaceId
        return if (!isC6 && (workspace == null || workspace == myWorkSpaceId)) {
            getApplicationListForC5Internal()
        } else if (workspace == null) {
            emptyList()
        } else {
            getApplicationListInternal(workspace)
        }
    }
}

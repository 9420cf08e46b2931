/*
 * Reads and writes single per-user columns of the users table, each query keyed by the zuid stored
 * in user_id, and inherits its other operations from BaseDao.
 */
package com.zoho.creator.a.localstorage.impl.db.common.dao

import androidx.room.Dao
import androidx.room.Query

import com.zoho.creator.a.localstorage.impl.db.common.entities.UserTable
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao

@Dao
abstract class UserDao : BaseDao<UserTable>() {

    /**
     * count(*) is mapped to Boolean, so this is true once any user row exists, whichever user it
     * belongs to.
     */
    @Query("Select count(*) from users")
    abstract fun isZohoUserCacheAvailable(): Boolean

    @Query("Select * from users")
    abstract fun getAllZohoUser(): List<UserTable>?

    @Query("Select default_workspace_id from users where user_id = :zuid")
    abstract fun getDefaultWorkSpaceId(zuid: String): String?

    @Query("Select my_workspace_id from users where user_id = :zuid")
    abstract fun getMyWorkSpaceId(zuid: String): String?

    @Query("Select workspaceListCacheLastUpdatedTime > 0 from users where user_id = :zuid")
    abstract fun isWorkListCacheExists(zuid: String): Boolean

    @Query("Select isC6Account from users Where user_id = :zuid")
    abstract fun isC6Account(zuid: String): Boolean

    /**
     * Each update changes only an existing row for zuid; with no such row nothing is written and
     * no error is raised.
     */
    @Query("Update users set default_workspace_id = :workspaceId where user_id = :zuid")
    abstract fun updateDefaultWorkSpaceId(zuid: String, workspaceId: String?)

    @Query("UPDATE users set my_workspace_id = :myWorkSpaceId where user_id = :zuid")
    abstract fun updateMyWorkSpaceId(zuid: String, myWorkSpaceId: String?)

    /**
     * A stored time above 0 makes isWorkListCacheExists true; the column starts at -1, which reads
     * as no cached list.
     */
    @Query("Update users set workspaceListCacheLastUpdatedTime = :time where user_id = :zuid")
    abstract fun updateWorkSpaceListCacheUpdatedTime(zuid: String, time: Long)

    @Query("UPDATE users Set isC6Account = :isC6Account where user_id = :zuid")
    abstract fun updateIsC6Account(zuid: String, isC6Account: Boolean)
}

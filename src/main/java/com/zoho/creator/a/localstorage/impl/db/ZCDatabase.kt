/*
 * Defines the Room database file "zohocreator" at schema version 9 over seven user, workspace,
 * logo, app, environment and font tables, and exposes one DAO accessor per area. getRoomDatabase
 * builds it once under a lock, registering migrations that receive the legacy storage object, and
 * returns the cached instance afterwards; isRoomTable checks a name against the hard-coded table
 * list.
 */
package com.zoho.creator.a.localstorage.impl.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.zoho.creator.a.RecordsDataBaseStorage
import com.zoho.creator.a.localstorage.impl.db.common.dao.UserDao
import com.zoho.creator.a.localstorage.impl.db.common.entities.UserTable
import com.zoho.creator.a.localstorage.impl.db.user.dao.AccessibleEnvironmentDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.CompanyLogosDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.FontInfoDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.WorkSpaceDao
import com.zoho.creator.a.localstorage.impl.db.user.dao.ZCAppDao
import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.CompanyLogosTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontStylesTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.FontsTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.WorkSpaceTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.ZCAppTable
import com.zoho.creator.a.localstorage.impl.db.utils.MigrationUtil
import com.zoho.creator.framework.utils.ZOHOCreator

@Database(
    entities = [UserTable::class, WorkSpaceTable::class, CompanyLogosTable::class,
        ZCAppTable::class, AccessibleEnvironmentsTable::class, FontsTable::class,
        FontStylesTable::class],
    version = 9, exportSchema = false
)
abstract class ZCDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun workspaceDao(): WorkSpaceDao
    abstract fun companyLogosDao(): CompanyLogosDao
    abstract fun appDao(): ZCAppDao
    abstract fun accessibleEnvironmentsDao(): AccessibleEnvironmentDao
    abstract fun getFontsInfoDao(): FontInfoDao
    /**
     * Kept in step with the entity tables by hand; isRoomTable matches exactly and
     * case-sensitively, so "Users" returns false.
     */
    private val tableNameList = arrayListOf(
        "users",
        "workspaces",
        "company_logos",
        "zc_applications",
        "accessible_app_environments",
        "fonts",
        "font_styles"
    )

    /**
     * Throws NullPointerException when ZOHOCreator.currentUser or its zuId is null.
     */
    fun requireCurrentUserZuid() = ZOHOCreator.currentUser!!.zuId!!

    fun isRoomTable(tableName: String): Boolean {
        return tableNameList.contains(tableName)
    }

    companion object {
        private var singleton: ZCDatabase? = null
        /**
         * The outer null check skips locking once the database is built; the inner one stops two
         * threads that both saw null from building it twice. Only the first call's oldDbObj
         * reaches the migrations; later calls ignore both arguments.
         */
        fun getRoomDatabase(context: Context, oldDbObj: RecordsDataBaseStorage): ZCDatabase =
            singleton ?: synchronized(this) {
                singleton ?: Room.databaseBuilder(
                    context.applicationContext,
                    ZCDatabase::class.java,
                    "zohocreator"
                ).apply {
                    // Permits DAO calls on the main thread without Room's usual exception.
                    allowMainThreadQueries()
                    // Room chains these by their start and end versions to reach version 9.
                    addMigrations(*MigrationUtil.getGenericOldMigrationList(oldDbObj))
                    addMigrations(MigrationUtil.getMigration7To8(oldDbObj))
                    addMigrations(MigrationUtil.getMigration8To9(oldDbObj))
                }
                    .build()
                    .also { singleton = it }
            }
    }
}

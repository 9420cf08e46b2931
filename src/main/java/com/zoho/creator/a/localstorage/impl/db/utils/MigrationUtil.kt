/*
 * Builds the Room Migration objects that move the database from version 1 up to 9. Steps 1→2
 * through 6→7 and 8→9 only pass the open database to the legacy RecordsDataBaseStorage.onUpgrade.
 * Step 7→8 runs that same legacy step and then rebuilds the users, workspaces, zc_applications and
 * accessible_app_environments tables under a new schema. The rebuild keeps a fixed order: create
 * temp tables and indexes, copy every old row into them, drop the old tables, then rename the temp
 * tables to the old names.
 */
package com.zoho.creator.a.localstorage.impl.db.utils

import android.content.ContentValues
import android.util.Log

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.zoho.creator.a.RecordsDataBaseStorage
import com.zoho.creator.framework.databases.getBoolean
import com.zoho.creator.framework.databases.getInt
import com.zoho.creator.framework.databases.getLong
import com.zoho.creator.framework.databases.getString

/**
 * Holds no state; each call returns a new Migration bound to the legacy storage object it is
 * given.
 */
internal object MigrationUtil {

    /**
     * Wraps one legacy upgrade step: when Room calls migrate, the same start and end numbers go on
     * to onUpgrade, which decides what SQL to run.
     */
    private fun getGenericOldMigration(startVersion: Int, endVersion: Int, oldDbObj: RecordsDataBaseStorage) : Migration {
        return object : Migration(startVersion, endVersion){
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.e("Migration Util", "Migrating from $startVersion to $endVersion")
                oldDbObj.onUpgrade(database, startVersion, endVersion)
            }
        }
    }

    /**
     * The index `it` runs from 0 to 5, giving the migrations 1→2, 2→3, 3→4, 4→5, 5→6 and 6→7. For
     * example, it = 2 yields Migration(3, 4). Version 7→8 and later come from the separate
     * functions below, so the array holds exactly six entries.
     */
    fun getGenericOldMigrationList(oldDbObj: RecordsDataBaseStorage) : Array<Migration> {
        return Array(6){
            getGenericOldMigration(it + 1, it + 2, oldDbObj)
        }
    }

    /**
     * Moves to version 8 by rebuilding four tables with new column definitions, defaults, keys and
     * indexes, instead of altering them in place, and copying their rows across.
     */
    fun getMigration7To8(oldDbObj: RecordsDataBaseStorage) : Migration {
        return object : Migration(7, 8){
            override fun migrate(database: SupportSQLiteDatabase) {

                Log.e("Migration Util", "Migrating from $startVersion to $endVersion")

                // Let the legacy storage apply its own upgrade steps first
                oldDbObj.onUpgrade(database, startVersion, endVersion)

                // create temp tables
                database.execSQL("CREATE TABLE `users_temp` (`default_workspace_id` TEXT, `my_workspace_id` TEXT, `is_c6_account` INTEGER NOT NULL, `row_data_updated_time` INTEGER NOT NULL DEFAULT -1, `workspace_list_cache_last_updated_time` INTEGER NOT NULL DEFAULT -1, `email_id` TEXT NOT NULL, `zuid` TEXT NOT NULL, `full_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `gender` INTEGER NOT NULL DEFAULT 0, `country` TEXT, `language` TEXT, `timezone` TEXT, PRIMARY KEY(`email_id`))")
                // The index already carries its final name; SQLite keeps an index attached to its
                // table through a RENAME, so after the renames below it sits on users.
                database.execSQL("CREATE UNIQUE INDEX `index_users_zuid` ON `users_temp` (`zuid`)")
                // Defaults of 0 and -1 fill the flag, sequence and timestamp columns for any
                // insert that leaves them out. The unique index below means two old rows sharing a
                // name conflict on insert.
                database.execSQL("CREATE TABLE `workspaces_temp` (`is_install_app` INTEGER NOT NULL DEFAULT 0, `is_c6_workspace` INTEGER NOT NULL DEFAULT 0, `sequence_number` INTEGER NOT NULL DEFAULT -1, `row_data_updated_time` INTEGER NOT NULL DEFAULT -1, `app_list_cache_last_updated_time` INTEGER NOT NULL DEFAULT -1, `id` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE UNIQUE INDEX `index_workspaces_name` ON `workspaces_temp` (`name`)")
                // workspace_id references `workspaces`, not `workspaces_temp`, so the link
                // resolves to the rebuilt table once the renames at the end have run. ON DELETE
                // CASCADE then removes an app when its workspace row is deleted.
                database.execSQL("CREATE TABLE `zc_applications_temp` (`app_type` INTEGER, `row_data_updated_time` INTEGER NOT NULL DEFAULT -1, `zc_mobile_app_type` INTEGER NOT NULL DEFAULT 0, `zc_mobile_app_status` INTEGER NOT NULL DEFAULT 1, `application_id` TEXT NOT NULL, `workspace_id` TEXT NOT NULL, `link_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `category` INTEGER NOT NULL, `is_editable` INTEGER NOT NULL, `is_owner` INTEGER NOT NULL, `icon_theme` INTEGER NOT NULL, `icon_type` INTEGER NOT NULL, `icon_text` TEXT, `creation_date` INTEGER, `shared_group_name` TEXT, `date_format` TEXT, `timezone` TEXT, `created_by` TEXT, `current_environment` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, PRIMARY KEY(`application_id`), FOREIGN KEY(`workspace_id`) REFERENCES `workspaces`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )")
                // A link_name needs to be unique only within one workspace, because the unique key
                // is the pair (workspace_id, link_name).
                database.execSQL("CREATE UNIQUE INDEX `index_zc_applications_workspace_id_link_name` ON `zc_applications_temp` (`workspace_id`, `link_name`)")
                // Holds one row per app and environment pair under a composite primary key. app_id
                // refers to zc_applications by its final name and follows that app row's updates
                // and deletes.
                database.execSQL("CREATE TABLE `accessible_app_environments_temp` (`row_data_updated_time` INTEGER NOT NULL DEFAULT -1, `environment` TEXT NOT NULL, `app_id` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, PRIMARY KEY(`environment`, `app_id`), FOREIGN KEY(`app_id`) REFERENCES `zc_applications`(`application_id`) ON UPDATE CASCADE ON DELETE CASCADE )")
                // Non-unique index, since one app can have several environment rows.
                database.execSQL("CREATE INDEX `index_accessible_app_environments_app_id` ON `accessible_app_environments_temp` (`app_id`)")

                // Copies run from parent tables to child tables: users, workspaces, apps, then
                // environments. Each column list must name only columns the old table has after
                // the legacy upgrade, or the SELECT fails and the migration throws.
                insertUsers(database,
                    "default_workspace_id, my_workspace_id, is_c6_account, row_data_updated_time, " +
                            "workspace_list_cache_last_updated_time, email_id, zuid, full_name, display_name, " +
                            "gender, country, language, timezone"
                )

                insertWorkSpaces(database,
                    "is_install_app, is_c6_workspace, sequence_number, row_data_updated_time, " +
                            "app_list_cache_last_updated_time, id, name"
                )

                insertZCAppDetails(database,
                    "app_type, row_data_updated_time, zc_mobile_app_type, zc_mobile_app_status, " +
                            "application_id, workspace_id, link_name, display_name, " +
                            "category, is_editable, is_owner, icon_theme, icon_type, " +
                            "icon_text, creation_date, shared_group_name, date_format, " +
                            "timezone, created_by, current_environment, sequence_number"
                )

                insertAccessibleEnv(database,
                    "row_data_updated_time, environment, app_id, sequence_number"
                )

                // Old tables are dropped only after every copy has finished, and before the
                // renames, since a temp table cannot take a name that is still in use.
                database.execSQL("DROP TABLE users")
                database.execSQL("DROP TABLE workspaces")
                database.execSQL("DROP TABLE zc_applications")
                database.execSQL("DROP TABLE accessible_app_environments")

                // Renaming gives the rebuilt tables their original names; the indexes created
                // above move along with their tables.
                database.execSQL("ALTER TABLE users_temp RENAME TO users")
                database.execSQL("ALTER TABLE workspaces_temp RENAME TO workspaces")
                database.execSQL("ALTER TABLE zc_applications_temp RENAME TO zc_applications")
                database.execSQL("ALTER TABLE accessible_app_environments_temp RENAME TO accessible_app_environments")

            }

            /**
             * Reads every row of the old users table into memory as ContentValues keyed by the new
             * column names, then hands the whole list to
             * RecordsDataBaseStorage.insertValuesIntoTable for users_temp.
             */
            private fun insertUsers(database: SupportSQLiteDatabase, fieldToQuery : String) {

                // Only the columns in fieldToQuery are selected, and each read below fetches a
                // column by name, so the two lists must agree.
                val cursor = database.query("SELECT $fieldToQuery FROM users")

                val values = arrayListOf<ContentValues>()

                // An empty old table leaves `values` empty, so the insert call receives an empty
                // list.
                while (cursor.moveToNext()) {
                    values.add(ContentValues().apply {
                        put("email_id", cursor.getString("email_id"))
                        put("zuid", cursor.getString("zuid"))
                        put("full_name", cursor.getString("full_name"))
                        put("display_name", cursor.getString("display_name"))

                        // gender is read as text, while the new column is INTEGER. SQLite's
                        // integer affinity stores numeric text such as "1" as the integer 1.
                        put("gender", cursor.getString("gender"))
                        put("country", cursor.getString("country"))
                        put("language", cursor.getString("language"))
                        put("timezone", cursor.getString("timezone"))

                        put("default_workspace_id", cursor.getString("default_workspace_id"))
                        put("my_workspace_id", cursor.getString("my_workspace_id"))
                        // A Boolean in ContentValues is stored by SQLite as 1 or 0 in the NOT NULL
                        // integer column.
                        put("is_c6_account", cursor.getBoolean("is_c6_account"))
                        // The -1L argument matches the DEFAULT -1 that users_temp declares for
                        // both timestamp columns.
                        put("row_data_updated_time", cursor.getLong("row_data_updated_time", -1L))
                        put("workspace_list_cache_last_updated_time", cursor.getLong("workspace_list_cache_last_updated_time", -1L))

                    })
                }

                // Writing starts only after the cursor loop has ended, so the reads and inserts do
                // not interleave.
                RecordsDataBaseStorage.insertValuesIntoTable(database, "users_temp",  values, 4)
            }

            /**
             * Uses the same read-then-write copy for workspaces. Both flags become 1 or 0, and id
             * and name carry over unchanged, so apps that point at a workspace id still match it.
             */
            private fun insertWorkSpaces(database: SupportSQLiteDatabase, fieldToQuery : String) {

                val cursor = database.query("SELECT $fieldToQuery FROM workspaces")

                val values = arrayListOf<ContentValues>()

                while (cursor.moveToNext()) {
                    values.add(ContentValues().apply {
                        put("id", cursor.getString("id"))
                        put("name", cursor.getString("name"))
                        put("is_install_app", cursor.getBoolean("is_install_app"))
                        put("is_c6_workspace", cursor.getBoolean("is_c6_workspace"))
                        put("sequence_number", cursor.getInt("sequence_number"))
                        put("row_data_updated_time", cursor.getLong("row_data_updated_time", -1L))
                        put("app_list_cache_last_updated_time", cursor.getLong("app_list_cache_last_updated_time", -1L))
                    })
                }

                RecordsDataBaseStorage.insertValuesIntoTable(database, "workspaces_temp", values, 4)

            }

            /**
             * Copies each application row by reading 21 columns by name, the same 21 listed by
             * migrate. workspace_id carries over as is, so each app stays linked to the workspace
             * id it already held.
             */
            private fun insertZCAppDetails(database: SupportSQLiteDatabase, fieldToQuery : String) {

                val cursor = database.query("SELECT $fieldToQuery FROM zc_applications")

                val values = arrayListOf<ContentValues>()

                while (cursor.moveToNext()) {
                    values.add(ContentValues().apply {
                        put("application_id", cursor.getString("application_id"))
                        put("workspace_id", cursor.getString("workspace_id"))
                        put("link_name", cursor.getString("link_name"))
                        put("display_name", cursor.getString("display_name"))
                        put("category", cursor.getInt("category"))

                        put("is_editable", cursor.getBoolean("is_editable"))
                        put("is_owner", cursor.getBoolean("is_owner"))

                        put("icon_theme", cursor.getInt("icon_theme"))
                        put("icon_type", cursor.getInt("icon_type"))
                        put("icon_text", cursor.getString("icon_text"))

                        // creation_date is fetched as text but stored in an INTEGER column, where
                        // SQLite's affinity rules convert numeric text.
                        put("creation_date", cursor.getString("creation_date"))
                        put("shared_group_name", cursor.getString("shared_group_name"))
                        put("date_format", cursor.getString("date_format"))
                        put("timezone", cursor.getString("timezone"))
                        put("created_by", cursor.getString("created_by"))
                        put("current_environment", cursor.getString("current_environment"))

                        put("sequence_number", cursor.getInt("sequence_number"))
                        put("app_type", cursor.getInt("app_type"))
                        // The -1L argument matches the DEFAULT -1 that zc_applications_temp
                        // declares for this column.
                        put("row_data_updated_time", cursor.getLong("row_data_updated_time", -1L))
                        put("zc_mobile_app_type", cursor.getInt("zc_mobile_app_type"))
                        put("zc_mobile_app_status", cursor.getInt("zc_mobile_app_status"))
                    })
                }

                RecordsDataBaseStorage.insertValuesIntoTable(database, "zc_applications_temp", values, 4)

            }

            /**
             * Copies the environment rows. sequence_number is read as a Long into an INTEGER
             * column, which holds 64-bit values.
             */
            private fun insertAccessibleEnv(database: SupportSQLiteDatabase, fieldToQuery : String) {

                val cursor = database.query("SELECT $fieldToQuery FROM accessible_app_environments")

                val values = arrayListOf<ContentValues>()

                while (cursor.moveToNext()) {
                    values.add(ContentValues().apply {
                        put("app_id", cursor.getString("app_id"))
                        put("environment", cursor.getString("environment"))
                        // The composite key (environment, app_id) is copied unchanged, so each old
                        // pair maps to exactly one new row.
                        put("sequence_number", cursor.getLong("sequence_number"))
                        put("row_data_updated_time", cursor.getLong("row_data_updated_time", -1L))
                    })
                }

                RecordsDataBaseStorage.insertValuesIntoTable(database, "accessible_app_environments_temp", values, 4)

            }

        }
    }

    /**
     * No schema change is made here for 8→9. The whole step is the legacy onUpgrade call with the
     * numbers 8 and 9, logged like the other steps.
     */
    fun getMigration8To9(oldDbObj: RecordsDataBaseStorage): Migration {
        return object : Migration(8, 9){
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.e("Migration Util", "Migrating from $startVersion to $endVersion")
                oldDbObj.onUpgrade(database, startVersion, endVersion)
            }
        }
    }
}

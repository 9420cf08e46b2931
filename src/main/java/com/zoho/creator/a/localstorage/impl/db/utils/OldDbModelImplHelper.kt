/*
 * Holds hand-written CREATE TABLE and CREATE INDEX statements that match the Room entities column
 * for column: names, NOT NULL, defaults, keys and cascading foreign keys. Each nested object owns
 * one table's strings. createTable runs the table statement and then its index. Every statement
 * uses IF NOT EXISTS, so running it again leaves an existing table or index as it is.
 */
package com.zoho.creator.a.localstorage.impl.db.utils

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The user tables of the app list cache as SQL: the tables of the Room entities, made by Room on
 * a new database (ZCDatabase_Impl) and by the legacy upgrade (RecordsDataBaseStorage) on an old one.
 */
object OldDbModelImplHelper {

    object UserTable {
        /**
         * The last four columns keep their camelCase names, unlike the snake_case of the other
         * tables. The table is keyed by user_id.
         */
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `users` (`email` TEXT NOT NULL, `user_id` TEXT NOT NULL, " +
                "`full_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `gender` INTEGER NOT NULL, `country` TEXT, " +
                "`language` TEXT, `timezone` TEXT, `default_workspace_id` TEXT, `my_workspace_id` TEXT, " +
                "`workspaceListCacheLastUpdatedTime` INTEGER NOT NULL, `rowDataUpdatedTime` INTEGER NOT NULL, " +
                "`isC6Account` INTEGER NOT NULL, PRIMARY KEY(`user_id`))"

        fun createTable(database: SupportSQLiteDatabase) = database.execSQL(CREATE_QUERY)
    }

    object WorkSpaceTable {
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `workspaces` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                "`is_install_app` INTEGER NOT NULL DEFAULT 0, `is_c6_workspace` INTEGER NOT NULL DEFAULT 0, " +
                "`sequence_number` INTEGER NOT NULL DEFAULT -1, `row_data_updated_time` INTEGER NOT NULL DEFAULT -1, " +
                "`app_list_cache_last_updated_time` INTEGER NOT NULL DEFAULT -1, `show_company_logo` INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY(`id`))"
        /**
         * The name follows Room's index_<table>_<columns> pattern, so it is the same index Room
         * declares for WorkSpaceTable.
         */
        const val INDEX_QUERY = "CREATE UNIQUE INDEX IF NOT EXISTS `index_workspaces_name` ON `workspaces` (`name`)"

        fun createTable(database: SupportSQLiteDatabase) {
            // Table first: SQLite refuses an index on a table that does not exist yet.
            database.execSQL(CREATE_QUERY)
            database.execSQL(INDEX_QUERY)
        }
    }

    object ZCAppTable {
        /**
         * creation_date is an INTEGER column, so the Date is held as a number. app_type is the
         * only extra number that is nullable and has no default.
         */
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `zc_applications` (`application_id` TEXT NOT NULL, " +
                "`workspace_id` TEXT NOT NULL, `link_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `category` INTEGER NOT NULL, " +
                "`is_editable` INTEGER NOT NULL, `is_owner` INTEGER NOT NULL, `icon_type` INTEGER NOT NULL, `icon_text` TEXT, " +
                "`logo_preference` INTEGER NOT NULL, `icon_foreground_color` TEXT, `icon_background_color` TEXT, " +
                "`creation_date` INTEGER, `shared_group_name` TEXT, `date_format` TEXT, `timezone` TEXT, `created_by` TEXT, " +
                "`current_environment` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `app_type` INTEGER, " +
                "`row_data_updated_time` INTEGER NOT NULL DEFAULT -1, `zc_mobile_app_type` INTEGER NOT NULL DEFAULT 0, " +
                "`zc_mobile_app_status` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`application_id`), " +
                "FOREIGN KEY(`workspace_id`) REFERENCES `workspaces`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )"
        /**
         * Allows a link name once per workspace, as ZCAppTable's composite index does.
         */
        const val INDEX_QUERY = "CREATE UNIQUE INDEX IF NOT EXISTS `index_zc_applications_workspace_id_link_name` ON `zc_applications` (`workspace_id`, `link_name`)"

        /** The columns a rebuilt table copies from the old one. */
        val columnList = "application_id, workspace_id, link_name, display_name, category, is_editable, is_owner, icon_type, " +
                "icon_text, creation_date, shared_group_name, date_format, timezone, created_by, sequence_number"

        fun createTable(database: SupportSQLiteDatabase) {
            database.execSQL(CREATE_QUERY)
            database.execSQL(INDEX_QUERY)
        }
    }

    object AccessibleEnvironmentTable {
        /**
         * The composite key lets an application list each environment once. The app_id index
         * serves lookups from the cascading key.
         */
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `accessible_app_environments` (`environment` TEXT NOT NULL, " +
                "`app_id` TEXT NOT NULL, `sequence_number` INTEGER NOT NULL, `row_data_updated_time` INTEGER NOT NULL DEFAULT -1, " +
                "PRIMARY KEY(`environment`, `app_id`), FOREIGN KEY(`app_id`) REFERENCES `zc_applications`(`application_id`) " +
                "ON UPDATE CASCADE ON DELETE CASCADE )"
        const val INDEX_QUERY = "CREATE INDEX IF NOT EXISTS `index_accessible_app_environments_app_id` ON `accessible_app_environments` (`app_id`)"

        fun createTable(database: SupportSQLiteDatabase) {
            database.execSQL(CREATE_QUERY)
            database.execSQL(INDEX_QUERY)
        }
    }

    /**
     * A single statement, since this table has no index or foreign key.
     */
    object CompanyLogosTable {
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `company_logos` (`workspace_id` TEXT NOT NULL, `file_name` TEXT NOT NULL, PRIMARY KEY(`workspace_id`))"
    }

    object FontsTable {
        const val CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `fonts` (`font_name` TEXT NOT NULL, `font_version` TEXT NOT NULL, `is_custom_font` INTEGER NOT NULL, PRIMARY KEY(`font_name`))"
        /**
         * Depends on fonts through font_name, so dropping or renaming a font cascades to its
         * styles.
         */
        const val STYLES_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS `font_styles` (`font_name` TEXT NOT NULL, `style` TEXT NOT NULL, `download_url` TEXT, " +
                "PRIMARY KEY(`font_name`, `style`), FOREIGN KEY(`font_name`) REFERENCES `fonts`(`font_name`) ON UPDATE CASCADE ON DELETE CASCADE )"
    }
}

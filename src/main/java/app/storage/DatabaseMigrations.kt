/*
 * Brings the on-device Room database schema forward one version at a time, from 1 up to 10, with
 * each step a Migration object that runs raw SQL on the open database. Room chains the steps it
 * needs, so a database at version 3 runs 3→4 through 9→10 in that order, and later steps rely on
 * tables and columns made by earlier ones. Most steps only add columns. 5→6, 6→7 and 9→10 rebuild
 * a table: they rename it, create the new shape, copy the rows across and drop the old copy. The
 * getters at the end are the only public way to reach the private migration objects.
 */
package app.storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseMigrations {
    /**
     * SQLite refuses to add a NOT NULL column whose default is NULL, so DEFAULT 0 is required and
     * also marks every existing user row as 0.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add fromOldSDK column to ZennonixUserInfo table
            database.execSQL("ALTER TABLE ZennonixUserInfo ADD COLUMN fromOldSDK INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Gives the same sessionStartTime column to all three stats tables, and every row that existed
     * before the upgrade reads 0 there.
     */
    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add sessionStartTime to the stats tables
            database.execSQL("ALTER TABLE EngagementStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE CrashStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN sessionStartTime INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Existing users get empty strings for both org columns. In 6→7 the unique index on (userId,
     * orgId) then treats pre-upgrade rows that share a userId as duplicates of each other.
     */
    private val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add orgId and zennonixOrgId columns to ZennonixUserInfo table
            database.execSQL("ALTER TABLE ZennonixUserInfo ADD COLUMN orgId TEXT NOT NULL DEFAULT ''")
            database.execSQL("ALTER TABLE ZennonixUserInfo ADD COLUMN zennonixOrgId TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * Both flags start at 0 for every existing crash and non-fatal row.
     */
    private val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add isJsCrash column to CrashStats and isJsException column to NonFatalStats, default 0
            database.execSQL("ALTER TABLE CrashStats ADD COLUMN isJsCrash INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN isJsException INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * The rebuilt CrashStats and NonFatalStats declare only the listed columns. So isJsCrash and
     * isJsException, added in 4→5, are not copied and disappear with the temp tables; rename,
     * create, copy and drop is how columns are removed from a SQLite table here.
     */
    private val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Rebuild CrashStats and NonFatalStats through temp tables, then create ANRStats
            database.execSQL("ALTER TABLE CrashStats RENAME TO temp_CrashStats")
            database.execSQL("ALTER TABLE NonFatalStats RENAME TO temp_NonFatalStats")

            database.execSQL("CREATE TABLE IF NOT EXISTS `CrashStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `crashJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL)")
            database.execSQL("CREATE TABLE IF NOT EXISTS `NonFatalStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `sessionId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nonFatalJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL)")
            // rowId is copied explicitly, so each row keeps its id across the rebuild.
            // sessionStartTime comes from 2→3, so this step needs that migration to have run.
            database.execSQL("INSERT INTO `CrashStats` (`deviceRowId`, `userRowId`, `rowId`, `crashJson`, `syncFailedCounter`, `sessionStartTime`) SELECT `deviceRowId`, `userRowId`, `rowId`, `crashJson`, `syncFailedCounter`, `sessionStartTime` FROM temp_CrashStats")
            database.execSQL("INSERT INTO `NonFatalStats`(`deviceRowId`,`userRowId`,`sessionId`,`rowId`, `nonFatalJson`, `syncFailedCounter`, `sessionStartTime`) SELECT `deviceRowId`,`userRowId`,`sessionId`, `rowId`, `nonFatalJson`, `syncFailedCounter`,`sessionStartTime` FROM temp_NonFatalStats")

            // The temp tables hold the only copy of the old rows, so they can be dropped only
            // after both INSERTs have run.
            database.execSQL("DROP TABLE temp_CrashStats")
            database.execSQL("DROP TABLE temp_NonFatalStats")

            // ANRStats starts empty, and 8→9 later alters it, so it must exist by then.
            database.execSQL("CREATE TABLE IF NOT EXISTS `ANRStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `anrJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL)")
        }
    }

    /**
     * Creates an empty PNStats table, then rebuilds ZennonixUserInfo to add isCustomerTracked and
     * a unique index over (userId, orgId).
     */
    private val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Create PNStats table
            database.execSQL("CREATE TABLE IF NOT EXISTS `PNStats` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceRowId` INTEGER NOT NULL, `isAnon` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `notificationId` INTEGER NOT NULL, `syncFailedCounter` INTEGER NOT NULL)")

            database.execSQL("ALTER TABLE ZennonixUserInfo RENAME TO temp_ZennonixUserInfo")
            database.execSQL("CREATE TABLE IF NOT EXISTS `ZennonixUserInfo` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `appVersionId` TEXT NOT NULL, `isCurrent` INTEGER NOT NULL, `zennonixUserId` TEXT NOT NULL, `orgId` TEXT NOT NULL, `zennonixOrgId` TEXT NOT NULL, `fromOldSDK` INTEGER NOT NULL, `isCustomerTracked` INTEGER NOT NULL)")
            // The index is built on the still-empty table before the copy, so the INSERT OR IGNORE
            // below enforces it row by row.
            database.execSQL("CREATE UNIQUE INDEX index_ZennonixUserInfo_userId_orgId ON `ZennonixUserInfo` (`userId`, `orgId`)")
            // OR IGNORE silently skips any row whose (userId, orgId) pair is already present. For
            // example, two old rows with userId "u1" and orgId "" (the 3→4 default) leave only
            // one, whichever SQLite reads first. Every copied row gets isCustomerTracked set to
            // the literal 1.
            database.execSQL("INSERT OR IGNORE INTO `ZennonixUserInfo` (`rowId`, `userId`, `appVersionId`, `isCurrent`, `zennonixUserId`, `orgId`, `zennonixOrgId`, `fromOldSDK`, `isCustomerTracked`) SELECT `rowId`, `userId`, `appVersionId`, `isCurrent`, `zennonixUserId`, `orgId`, `zennonixOrgId`, `fromOldSDK`, 1 FROM temp_ZennonixUserInfo")
            database.execSQL("DROP TABLE temp_ZennonixUserInfo")
        }
    }

    /**
     * The column is nullable with no default, so SQLite accepts it on a table that has rows, and
     * every existing user gets NULL properties.
     */
    private val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add userProperties column to ZennonixUserInfo table
            database.execSQL("ALTER TABLE ZennonixUserInfo ADD COLUMN userProperties TEXT")
        }
    }

    /**
     * Adds the same three retry columns, all starting at 0, to each of the four stats tables;
     * ANRStats must already exist from 5→6.
     */
    private val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Add retry fields to EngagementStats
            database.execSQL("ALTER TABLE EngagementStats ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE EngagementStats ADD COLUMN firstAttemptTimestamp INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE EngagementStats ADD COLUMN lastAttemptTimestamp INTEGER NOT NULL DEFAULT 0")

            // Add retry fields to ANRStats
            database.execSQL("ALTER TABLE ANRStats ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE ANRStats ADD COLUMN firstAttemptTimestamp INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE ANRStats ADD COLUMN lastAttemptTimestamp INTEGER NOT NULL DEFAULT 0")

            // Add retry fields to CrashStats
            database.execSQL("ALTER TABLE CrashStats ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE CrashStats ADD COLUMN firstAttemptTimestamp INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE CrashStats ADD COLUMN lastAttemptTimestamp INTEGER NOT NULL DEFAULT 0")

            // Add retry fields to NonFatalStats
            database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN firstAttemptTimestamp INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE NonFatalStats ADD COLUMN lastAttemptTimestamp INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Rebuilds ZennonixUserInfo with the same columns 7→8 left it with, now with userProperties
     * inside the CREATE statement, and re-applies the unique index to the copied rows.
     */
    private val MIGRATION_9_10 = object : Migration(9, 10) {
        // The index is dropped first because SQLite keeps an index attached to a renamed table
        // under its old name. Without the drop, the CREATE UNIQUE INDEX below would fail with a
        // name clash.
        override fun migrate(database: SupportSQLiteDatabase) {
            // Remove unique index
            database.execSQL("DROP INDEX IF EXISTS index_ZennonixUserInfo_userId_orgId")

            // Rename existing table
            database.execSQL("ALTER TABLE ZennonixUserInfo RENAME TO temp_ZennonixUserInfo")

            // Create new table with updated schema
            database.execSQL("CREATE TABLE IF NOT EXISTS `ZennonixUserInfo` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT NOT NULL, `appVersionId` TEXT NOT NULL, `isCurrent` INTEGER NOT NULL, `zennonixUserId` TEXT NOT NULL, `orgId` TEXT NOT NULL, `zennonixOrgId` TEXT NOT NULL, `fromOldSDK` INTEGER NOT NULL, `isCustomerTracked` INTEGER NOT NULL, `userProperties` TEXT)")

            // Recreate unique index
            database.execSQL("CREATE UNIQUE INDEX index_ZennonixUserInfo_userId_orgId ON `ZennonixUserInfo` (`userId`, `orgId`)")

            // Copy data back from temp table
            database.execSQL("INSERT OR IGNORE INTO `ZennonixUserInfo` (`rowId`, `userId`, `appVersionId`, `isCurrent`, `zennonixUserId`, `orgId`, `zennonixOrgId`, `fromOldSDK`, `isCustomerTracked`, `userProperties`) SELECT `rowId`, `userId`, `appVersionId`, `isCurrent`, `zennonixUserId`, `orgId`, `zennonixOrgId`, `fromOldSDK`, `isCustomerTracked`, `userProperties` FROM temp_ZennonixUserInfo")

            // Drop temp table
            database.execSQL("DROP TABLE temp_ZennonixUserInfo")
        }
    }

    /**
     * Each getter returns the same single instance on every call, because the migrations are
     * properties created once with the object.
     */
    fun getMigration1To2() = MIGRATION_1_2
    fun getMigration2To3() = MIGRATION_2_3
    fun getMigration3To4() = MIGRATION_3_4
    fun getMigration4To5() = MIGRATION_4_5
    fun getMigration5To6() = MIGRATION_5_6
    fun getMigration6To7() = MIGRATION_6_7
    fun getMigration7To8() = MIGRATION_7_8
    fun getMigration8To9() = MIGRATION_8_9
    fun getMigration9To10() = MIGRATION_9_10
}

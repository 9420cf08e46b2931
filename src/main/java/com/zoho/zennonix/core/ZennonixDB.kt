/*
 * Keeps the library's pending analytics rows in an SQLite database with one table per kind:
 * events, non-fatals and crashes. Each row holds its JSON in its table's own column, along with
 * ids, the session start and sync bookkeeping. insert is fed by the event and error recorders,
 * while rows, delete and markSyncFailed serve StatsSyncWorker. Every table has an autoincrement
 * rowId, so reading by rowId gives rows in the order they were stored.
 */
package com.zoho.zennonix.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The library's local store: recorded events, non-fatals and crashes wait here, one JSON row each,
 * until a stats sync sends them. The tables keep the columns of ZennonixDB_Impl's schema.
 */
class ZennonixDB(context: Context) : SQLiteOpenHelper(context, "zennonix_db", null, 1) {

    /**
     * Maps each kind to its table and to the column that holds its JSON; the names must match the
     * CREATE statements in onCreate.
     */
    enum class Table(val tableName: String, val jsonColumn: String) {
        ENGAGEMENT("EngagementStats", "statsJson"),
        NON_FATAL("NonFatalStats", "nonFatalJson"),
        CRASH("CrashStats", "crashJson")
    }

    /**
     * A stored row: its id, the device and user it belongs to, and its JSON.
     */
    class Row(val rowId: Int, val deviceRowId: Int, val userRowId: Int, val json: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `EngagementStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionStartTime` INTEGER NOT NULL, `statsJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)")
        /**
         * Only NonFatalStats has a sessionId column, which is why insert writes sessionId for
         * NON_FATAL alone.
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS `NonFatalStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `sessionId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nonFatalJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `CrashStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `crashJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Stores one row and returns its id, or -1 when the insert failed.
     */
    fun insert(table: Table, json: String, deviceRowId: Int, userRowId: Int, sessionStartTime: Long, sessionId: Long = 0): Long {
        // Every NOT NULL column except rowId has to be given, since none has a default; the
        // counters and attempt times start at zero, which markSyncFailed reads as never attempted.
        val values = ContentValues().apply {
            put("deviceRowId", deviceRowId)
            put("userRowId", userRowId)
            put(table.jsonColumn, json)
            put("syncFailedCounter", 0)
            put("sessionStartTime", sessionStartTime)
            put("retryCount", 0)
            put("firstAttemptTimestamp", 0L)
            put("lastAttemptTimestamp", 0L)
            // Written only for NonFatalStats; the other tables have no such column, and an insert
            // naming it would fail.
            if (table == Table.NON_FATAL) put("sessionId", sessionId)
        }
        return writableDatabase.insert(table.tableName, null, values)
    }

    /**
     * Up to limit rows, oldest first.
     */
    fun rows(table: Table, limit: Int = 50): List<Row> {
        val rows = ArrayList<Row>()
        // Ordered by rowId ascending, which is insertion order, with limit becoming the query's
        // LIMIT clause.
        readableDatabase.query(
            table.tableName, arrayOf("rowId", "deviceRowId", "userRowId", table.jsonColumn),
            null, null, null, null, "rowId", limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above: rowId, deviceRowId, userRowId, then
                // the JSON column.
                rows.add(Row(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3)))
            }
        }
        return rows
    }

    /**
     * Counts by reading every row of the table, JSON included.
     */
    fun count(table: Table): Int = rows(table, Int.MAX_VALUE).size

    fun delete(table: Table, rowIds: List<Int>) {
        // One DELETE per id; an id that is already gone deletes nothing.
        rowIds.forEach { writableDatabase.delete(table.tableName, "rowId = ?", arrayOf(it.toString())) }
    }

    /**
     * Counts a failed send and stamps the attempt time on each row.
     */
    fun markSyncFailed(table: Table, rowIds: List<Int>, attemptTime: Long) {
        // Example: a row never tried before that fails at time T gets syncFailedCounter 1 and both
        // attempt times set to T; failing again at U raises the counter to 2 and sets only
        // lastAttemptTimestamp to U.
        rowIds.forEach {
            // The table name is built into the SQL text and comes only from the Table enum, while
            // the time and id are bound as arguments.
            writableDatabase.execSQL(
                "UPDATE `${table.tableName}` SET syncFailedCounter = syncFailedCounter + 1, lastAttemptTimestamp = ?, " +
                    "firstAttemptTimestamp = CASE WHEN firstAttemptTimestamp = 0 THEN ? ELSE firstAttemptTimestamp END WHERE rowId = ?",
                arrayOf<Any>(attemptTime, attemptTime, it)
            )
        }
    }
}

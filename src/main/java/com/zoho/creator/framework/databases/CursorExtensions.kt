/*
 * Extension functions that read Cursor columns by name instead of by index, plus a close helper
 * that tolerates a null cursor.
 */
package com.zoho.creator.framework.databases

import android.database.Cursor

/**
 * Column reads by name. A column the query did not select, or a NULL value, gives the default.
 */
fun Cursor.getString(columnName: String): String? {
    // getColumnIndex gives -1 for a column the result lacks, and the index < 0 test catches that
    // before any read.
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) null else getString(index)
}

fun Cursor.getInt(columnName: String): Int {
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) 0 else getInt(index)
}

fun Cursor.getLong(columnName: String, defaultValue: Long = 0L): Long {
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) defaultValue else getLong(index)
}

fun Cursor.getBoolean(columnName: String): Boolean {
    // Any nonzero integer is true, so a missing or NULL column reads as 0 and therefore false.
    return getInt(columnName) != 0
}

/**
 * Closes the cursor, ignoring a null cursor and any error from closing.
 */
fun Cursor?.closeSmoothly() {
    try {
        // isClosed is checked first so that a cursor closed earlier is not closed a second time.
        if (this != null && !isClosed) {
            close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/*
 * Reads crash-reporting identity from a read-only SQLite database named crazy_db, which is opened
 * once, lazily, and shared by every method. User info comes from the current uinfo row, or from
 * JProxyHandsetId preferences when there is no such row, and is turned into two ids plus a numeric
 * code. Device info is the newest dinfo row's two ids. Queries run on Dispatchers.IO and return
 * null on any exception.
 */
package app.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.migration.MigrationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CrashDataStore(private val context: Context) : MigrationHelper {

    /**
     * Any exception during the open, such as a missing file, is cached as null and the open is not
     * tried again.
     */
    private val database: Lazy<SQLiteDatabase?> = lazy {
        try {
            val dbPath = context.getDatabasePath("crazy_db").absolutePath
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: Exception) {
            null
        }
    }

    // load the user info from the database
    override suspend fun loadUserInfo(): Triple<String?, String?, Int>? {
        return withContext(Dispatchers.IO) {
            // With no database this returns null at once, so the preference fallback below is
            // never reached.
            if (database.value == null) return@withContext null
            try {
            database.value?.rawQuery("select * from uinfo where iscurrent = 1 limit 1", null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // get the id fields
                        val emailId = cursor.getString(cursor.getColumnIndexOrThrow("emailid"))
                        val jpUserId = cursor.getString(cursor.getColumnIndexOrThrow("jp_id"))

                        // a current user row without both ids yields no user info
                        if (jpUserId == null || emailId == null || jpUserId.isEmpty() || emailId.isEmpty()) {
                            // This return leaves withContext entirely, so a row missing either id
                            // also skips the fallback.
                            return@withContext null
                        }
                        // toBoolean is true only for the text true in any letter case, and a null
                        // or any other value reads as false.
                        val anonymous = cursor.getString(cursor.getColumnIndexOrThrow("anonymous")).toBoolean()
                        val donttrack = cursor.getString(cursor.getColumnIndexOrThrow("donttrack")).toBoolean()
                        val shouldSend = cursor.getString(cursor.getColumnIndexOrThrow("should_send_crash")).toBoolean()
                        // The code works as follows: donttrack without sending gives -1, donttrack
                        // alone gives 6 or 3, and no sending alone gives 5 or 2. Otherwise it is 4
                        // or 1, with the larger number used when anonymous. For example, donttrack
                        // false, should_send_crash true and anonymous false give 1.
                        return@use Triple(
                            first = emailId,
                            second = jpUserId,
                            third = if (donttrack && !shouldSend) -1
                            else if (donttrack) (if (anonymous) 6 else 3)
                            else if (!shouldSend) {
                                if (anonymous) 5 else 2
                            } else {
                                if (anonymous) 4 else 1
                            }
                        )
                    }
                    // No current row yields null here, which sends control to the fallback below.
                    return@use null
                }
                ?: run {
                    // No current user row: derive the crash code from the JProxyHandsetId preferences
                    val prefs = context.getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE)
                    val isEnabled = prefs.getBoolean("is_enabled", true)
                    val iSendCrash = prefs.getBoolean("default_send_crash_alone", true)
                    // Anonymous is fixed to true, so this path yields only -1, 6, 5 or 4, and
                    // absent preferences default to true, giving 4.
                    val anonymous = true
                    Triple(
                        first = null,
                        second = null,
                        third = if (!isEnabled && !iSendCrash) -1
                        else if (!isEnabled) (if (anonymous) 6 else 3)
                        else if (!iSendCrash) {
                            if (anonymous) 5 else 2
                        } else {
                            if (anonymous) 4 else 1
                        }
                    )
                }
            } catch (e: Exception) {
                // Any query or column error, including a missing column from
                // getColumnIndexOrThrow, yields null.
                null
            }
        }
    }

    // load the device info from the database
    override suspend fun loadDeviceInfo(): Pair<String?, String?>? {
        // Read latest udid row
        return withContext(Dispatchers.IO) {
            try {
                // A null database makes the safe call yield null, and the row with the highest _id
                // is taken as the latest.
                database.value?.rawQuery("select * from dinfo order by _id desc limit 1", null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // get the fields
                            val udid = cursor.getString(cursor.getColumnIndexOrThrow("udid"))
                            val jpDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("jp_id"))

                            // both ids are required
                            if (udid == null || jpDeviceId == null || udid.isEmpty() || jpDeviceId.isEmpty()) {
                                return@use null
                            }
                            return@use Pair(udid, jpDeviceId)
                        }
                        return@use null
                    }
            } catch (e: Exception) {
                null
            }
        }
    }

    // delete the database
    override suspend fun deleteDatabase2() {
        /**
         * Delete database
         */
        if(database.value == null) return
        // Deletion happens only if the lazy open succeeded, and checking the database value
        // performs that open on the first call.
        withContext(Dispatchers.IO) {
            context.deleteDatabase("crazy_db")
        }
    }
}

/*
 * Removes the given crash records from the database with one deleteCrashes call.
 */
package app.crash

import com.zoho.zennonix.core.ZennonixDB

internal suspend fun ZennonixDB.deleteCrashList(crashes: List<CrashRecord>) {
    G().deleteCrashes(crashes)
}

/*
 * Deletes crash rows whose ids appear in the given list.
 */
package app.crash

import com.zoho.zennonix.core.ZennonixDB

internal suspend fun ZennonixDB.deleteCrashListByIds(crashIds: ArrayList<Long>) =
    G().deleteCrashesByIds(crashIds)

package app.crash

import com.zoho.zennonix.core.ZennonixDB

/**
 * Delete all the crashes from table.
 */
internal suspend fun ZennonixDB.clearCrashes() =
    G().deleteAllCrashes()

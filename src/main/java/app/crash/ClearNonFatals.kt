package app.crash

import com.zoho.zennonix.core.ZennonixDB

/**
 * Delete all the Non Fatals from table.
 */
internal suspend fun ZennonixDB.clearNonFatals() =
    L().deleteAllNonFatals()

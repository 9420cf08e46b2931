/*
 * Deletes non fatal rows whose ids appear in the given list.
 */
package app.crash

import com.zoho.zennonix.core.ZennonixDB

internal suspend fun ZennonixDB.deleteNonFatalListByIds(crashes: ArrayList<Long>) =
    L().deleteNonFatalsByIds(crashes)

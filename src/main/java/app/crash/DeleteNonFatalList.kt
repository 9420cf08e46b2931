/*
 * Removes the given non fatal records from the database in one call.
 */
package app.crash

import com.zoho.zennonix.core.ZennonixDB

internal suspend fun ZennonixDB.deleteNonFatalList(nonFatals: List<NonFatalRecord>) {
    L().deleteNonFatals(nonFatals)
}

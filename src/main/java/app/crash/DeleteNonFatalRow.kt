package app.crash

import com.zoho.zennonix.core.ZennonixDB

/**
 * Loads the next Non Fatal row from DB.
 *
 * @param group The device information.
 */
internal suspend fun ZennonixDB.loadFirstNonFatalRow(group: DeviceAttemptGroup): NonFatalRecord? =
    L().findNextNonFatal(group.appId, group.platformId, 0, group.attemptTime)

package app.crash

import com.zoho.zennonix.core.ZennonixDB

/**
 * Retrieves the next crash row for the given appId and platformId.
 *
 * @param group The device information.
 */
internal suspend fun ZennonixDB.loadFirstCrashRow(group: DeviceAttemptGroup): CrashRecord? =
    G().findNextCrashStat(group.appId, group.platformId, 0, group.attemptTime)

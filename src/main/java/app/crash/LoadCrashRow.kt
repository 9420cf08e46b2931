package app.crash

import com.zoho.zennonix.core.ZennonixDB
import kotlin.jvm.internal.Ref

/**
 * Loads the crash row that follows the last attempted one, or null when there is no last attempted row.
 */
internal suspend fun ZennonixDB.loadCrashRow(crashRef: Ref.ObjectRef<CrashRecord?>, group: DeviceAttemptGroup): CrashRecord? {
    // The previously attempted row is the cursor for paging through rows for this app and
    // platform.
    var lastAttemptCrashRow: CrashRecord? = crashRef.element
    return if (lastAttemptCrashRow != null) {
        // The lookup starts after the last row's attempt count and timestamp, so each call yields
        // the following row or null.
        G().findNextCrashStat(
            group.appId,
            group.platformId,
            lastAttemptCrashRow.attemptCount,
            lastAttemptCrashRow.timestamp
        )
    } else {
        // This value is null here, so without a prior attempt nothing is loaded.
        lastAttemptCrashRow
    }
}

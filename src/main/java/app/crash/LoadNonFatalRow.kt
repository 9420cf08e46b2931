package app.crash

import com.zoho.zennonix.core.ZennonixDB
import kotlin.jvm.internal.Ref

/**
 * Loads the non fatal row that follows the last attempted one, or null when there is no last attempted row.
 */
internal suspend fun ZennonixDB.loadNonFatalRow(nonFatalRef: Ref.ObjectRef<NonFatalRecord?>, group: DeviceAttemptGroup): NonFatalRecord? {
    // The last attempted non fatal is the cursor; while it is null, the load returns null.
    var lastAttemptNonFatal: NonFatalRecord? = nonFatalRef.element
    return if (lastAttemptNonFatal != null) {
        // Paging continues past the last row's attempt count and timestamp for this app and
        // platform, returning null when none remain.
        L().findNextNonFatal(
            group.appId,
            group.platformId,
            lastAttemptNonFatal.attemptCount,
            lastAttemptNonFatal.timestamp
        )
    } else {
        lastAttemptNonFatal
    }
}

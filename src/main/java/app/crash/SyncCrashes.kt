/*
 * Settles a batch of crashes after an upload attempt: on success the batch is deleted, and on
 * failure its sync-failed counter is raised and the batch stays stored.
 */
package app.crash

import com.zoho.zennonix.core.ZennonixDB
import network.ApiResponse
import logging.AppticsLogger

internal suspend fun ZennonixDB.syncCrashes(response: ApiResponse, processingCrashes: ArrayList<CrashRecord>, crashTracker: CrashTracker) {
    if (response.isSuccess()) {
        G().deleteSentCrashes(processingCrashes)
        AppticsLogger.log("ZennonixCrashTracker - Sent crashes have been cleared.")
    } else {
        G().incrementSyncFailedCounter(processingCrashes)
        // Only an unknown-host failure also increments the tracker's crash occurrence count.
        if (response.getStatus() == ApiResponse.ResponseStatus.UNKNOWN_HOST) {
            crashTracker.incrementCrashOccurrence(processingCrashes)
        }
        AppticsLogger.log("ZennonixCrashTracker - Sync failed counter called. Crash process rows: $processingCrashes")
    }
}

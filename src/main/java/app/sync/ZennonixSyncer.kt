package app.sync

import android.content.SharedPreferences
import app.crash.CrashCleanupQueries
import app.engagement.EngagementSync
import app.session2.DeviceTrackingState
import zennonix.logging.LogSink
import zennonix.push.NotificationRegistrar
import zennonix.updates.ZennonixModuleUpdates
import com.zoho.zennonix.core.b_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives one sync pass through the injected collaborators and keeps no other state between passes.
 */
internal class ZennonixSyncer(
    private val preferences: SharedPreferences,
    private val deviceTrackingState: DeviceTrackingState,
    private val exceptionManager: CrashCleanupQueries,
    private val engagementManager: EngagementSync,
    private val logsManager: zennonix.logging.LogSink,
    private val zennonixModuleUpdates: ZennonixModuleUpdates,
    private val notificationRegistrar: NotificationRegistrar,
) : SyncTask {

    /**
     * The pass runs on the IO dispatcher and calls the steps below in the order written.
     */
    override suspend fun runSync(): Boolean = withContext(Dispatchers.IO) {
        // When this check returns false, no step runs and the pass returns false.
        if (!b_2.h_4.C()) return@withContext false

        zennonixModuleUpdates.fetchUpdates()

        engagementManager.syncEngagements()

        exceptionManager.countCrashStatsAll()
        exceptionManager.deleteRetriedCrashStatsAll()

        logsManager.flush()

        notificationRegistrar.clear()
        notificationRegistrar.syncRegistrations()

        // The result is true only when resetRetryCounts and deleteAllCrashStats both return false;
        // for example, if resetRetryCounts returns true, the pass returns false.
        deviceTrackingState.refresh()

        // The crash check runs only when the engagement check returned false.
        return@withContext !(engagementManager.resetRetryCounts() ||
                exceptionManager.deleteAllCrashStats())
    }
}

package app.crash

import com.zoho.zennonix.core.ZennonixDB
import java.util.Calendar
import logging.AppticsLogger

/**
 * Deletes the crashes beyond the tracker's row limit, the crashes started before [calendar]
 * and the retried crash stats, then returns the crash dao.
 */
internal suspend fun ZennonixDB.trimOldCrashes(crashTracker: CrashTracker, calendar: Calendar) =
    G().apply {
        // The three deletes run in this order on the dao before logging; the log text claims seven
        // days, but the cutoff actually comes from the calendar passed in.
        deleteSyncFailedFrom(crashTracker.rowLimit())
        deleteStartedBefore(calendar.timeInMillis)
        deleteRetriedCrashStats()
        AppticsLogger.log(
            "ZennonixCrashTracker - Removed the old crashes that are either greater than ${crashTracker.rowLimit()} or older than 7 days."
        )
    }

package app.crash

import com.zoho.zennonix.core.ZennonixDB
import java.util.Calendar
import logging.AppticsLogger

/**
 * Deletes the non fatals beyond the tracker's row limit, the non fatals started before [calendar]
 * and the retried non fatals, then returns the non fatal dao.
 */
internal suspend fun ZennonixDB.trimOldNonFatals(crashTracker: CrashTracker, calendar: Calendar) =
    L().apply {
        // As with crashes, the row-limit trim runs before the age trim and the retried cleanup;
        // the log's seven days depends on the calendar given.
        deleteSyncFailedFrom(crashTracker.rowLimit())
        deleteStartedBefore(calendar.timeInMillis)
        deleteRetriedNonFatals()
        AppticsLogger.log("ZennonixCrashTracker - Removed the old non fatal that are either greater than ${crashTracker.rowLimit()} or older than 7 days.")
    }

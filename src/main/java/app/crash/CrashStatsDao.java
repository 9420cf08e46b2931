/*
 * Declares the crash-stats storage operations in the Java form of Kotlin suspend functions: each
 * takes a Continuation and returns Object, which is either the result or a suspension marker. The
 * List arguments pick rows by rowId.
 */
package app.crash;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface CrashStatsDao {
    Object countCrashStats(Continuation continuation);

    Object deleteByIds(List list, Continuation continuation);

    Object deleteRetriedCrashStats(Continuation continuation);

    Object deleteStartedBefore(long sessionStartTime, Continuation continuation);

    Object deleteSyncFailedFrom(int syncFailedCounter, Continuation continuation);

    /**
     * Finds one row of the given device, user and firstAttemptTimestamp whose rowId is above the
     * given one, or null.
     */
    Object findNextCrashStat(int deviceRowId, int userRowId, int rowId, long firstAttemptTimestamp, Continuation continuation);

    Object getCrashStatsByIds(List list, Continuation continuation);

    Object getDeviceAttemptGroups(Continuation continuation);

    Object incrementSyncFailedCounter(List list, Continuation continuation);

    /**
     * Raises retryCount by one and stamps lastAttemptTimestamp.
     */
    Object retryCrashStats(List list, long lastAttemptTimestamp, Continuation continuation);

    Object updateCrashStats(List list, Continuation continuation);

    Object updateLastAttemptTimestamp(List list, long lastAttemptTimestamp, Continuation continuation);
}

/*
 * Lists the crash-stats operations mostly as Kotlin suspend functions, but getCrashStatsByIds
 * takes an ArrayList and returns a List directly and markAttempted returns void, so those two take
 * no Continuation.
 */
package app.crash;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

public interface CrashStatsQueries {
    Object countCrashStats(Continuation continuation);

    Object deleteByIds(List list, Continuation continuation);

    Object deleteRetriedCrashStats(Continuation continuation);

    Object deleteStartedBefore(long sessionStartTime, Continuation continuation);

    Object deleteSyncFailedFrom(int syncFailedCounter, Continuation continuation);

    Object findNextCrashStat(int deviceRowId, int userRowId, int rowId, long firstAttemptTimestamp, Continuation continuation);

    List getCrashStatsByIds(ArrayList ids);

    Object incrementSyncFailedCounter(List list, Continuation continuation);

    void markAttempted(List list, long timestamp);

    Object updateCrashStats(List list, Continuation continuation);

    Object updateLastAttemptTimestamp(List list, long lastAttemptTimestamp, Continuation continuation);
}

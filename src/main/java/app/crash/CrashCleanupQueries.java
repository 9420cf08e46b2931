/*
 * Suspend-style contract for counting crash stats and deleting all or retried ones.
 */
package app.crash;

import kotlin.coroutines.Continuation;

public interface CrashCleanupQueries {
    Object countCrashStatsAll(Continuation continuation);

    Object deleteAllCrashStats(Continuation continuation);

    Object deleteRetriedCrashStatsAll(Continuation continuation);
}

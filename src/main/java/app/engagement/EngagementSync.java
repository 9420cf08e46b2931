/*
 * Declares the engagement sync operations as suspending calls plus a callback setter, with a
 * nested helper that fills in the default autoStart when callers leave it out.
 */
package app.engagement;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public interface EngagementSync {
   void setCallback(SyncCallback callback);

   Object syncEngagements(boolean autoStart, Continuation<? super Unit> $completion0);

   Object flushPending(Continuation<? super Unit> $completion0);

   Object resetRetryCounts(Continuation<? super Unit> $completion0);

   Object purgeStale(Continuation<? super Unit> $completion0);

   public abstract static class SyncDefaults {
      // Bit 0 of the mask marks autoStart as omitted, falling back to false.
      public static Object syncEngagements$default(
              final EngagementSync $this, boolean autoStart, Continuation<? super Unit> continuation, int mask,
              Object handler) {
         // A non-null handler means a super call with default arguments, which this helper refuses
         // by throwing.
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: syncEngagements");
         } else {
            if ((mask & 1) != 0) {
               autoStart = false;
            }

            // Forwards to the instance method, so the implementation receives the resolved flag.
            return $this.syncEngagements(autoStart, continuation);
         }
      }
   }
}

/*
 * Declares a suspend-style contract for looking up, syncing, deleting and tracking the current
 * user. Each suspending call takes a Kotlin Continuation and returns an Object that is either the
 * result or the coroutine suspension marker. A nested holder supplies the default-argument bridge
 * for syncUserWithRetry.
 */
package app.zennonix.user;

import java.util.concurrent.atomic.AtomicInteger;

import app.usersync.UserSync;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public interface UserSyncService {

    void addListener(UpdateListener listener);

    Object updateUserProperties(
            String userId,
            String orgId,
            UserSync.SyncOptions options,
            Continuation<? super Unit> continuation
    );

    Object deleteUser(String authToken, Continuation<? super Unit> continuation);

    Object fetchUserByIds(
            String userId,
            String orgId,
            Continuation<? super UserData> continuation
    );

    Object syncAllUsers(Continuation<? super Unit> continuation);

    /**
     * Returns an AtomicInteger, so callers can update and read it from several threads without
     * locking.
     */
    AtomicInteger retryCounter();

    Object fetchUserByRowId(int rowId, Continuation<? super UserData> continuation);

    void clearSession();

    Object getCurrentUser(Continuation<? super UserData> continuation);

    Object setCurrentUser(
            boolean syncOnStart,
            UserData userData,
            Continuation<? super Unit> continuation
    );

    Object fetchUser(String userId, Continuation<? super UserData> continuation);

    // Default-argument bridge: bit 2 of the mask means 'tryExisting' was omitted and defaults to false.
    abstract class SyncUserDefaults {
        public static Object syncUserWithRetry(UserSyncService self, int userId, boolean tryExisting, kotlin.coroutines.Continuation<? super java.lang.Object> c, int mask, Object marker) {
            // A non-null marker means the call came through super with default arguments, which
            // this bridge rejects with UnsupportedOperationException.
            if (marker != null) {
                throw new java.lang.UnsupportedOperationException("Super calls with default arguments not supported in this target, function: syncUserWithRetry");
            }
            if ((mask & 2) != 0) {
                tryExisting = false;
            }
            // Dispatches through self, so the implementation's own syncUserWithRetry runs with the
            // resolved flag. Mask 2 with tryExisting true still passes false; mask 0 passes the
            // caller's value.
            return self.syncUserWithRetry(userId, tryExisting, c);
        }
    }

    Object syncUserWithRetry(int userId, boolean tryExisting, kotlin.coroutines.Continuation<? super java.lang.Object> c);
}

/*
 * Suspend-style contract handling a throwable left uncaught on a thread.
 */
package app.crash;

import kotlin.coroutines.Continuation;

public interface CrashHandler {
    Object handleUncaughtException(Thread thread, Throwable throwable, Continuation continuation);
}

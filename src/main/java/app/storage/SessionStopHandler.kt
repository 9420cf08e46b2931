/*
 * Treats an uncaught exception as the end of the session: it sends ON_STOP through the lifecycle
 * dispatcher, clears the debug view and then flushes pending engagement data, in that order.
 */
package app.storage

import app.crash.CrashHandler
import app.debug.DebugViewImpl
import app.engagement.EngagementSync
import app.lifecycle.LifeCycleDispatcher
import app.lifecycle.LifecycleEvent

class SessionStopHandler(
    private val engagementManager: EngagementSync,
    private val lifeCycleDispatcher: LifeCycleDispatcher,
    private val debugViewImpl: DebugViewImpl
) : CrashHandler {

    override suspend fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        lifeCycleDispatcher.dispatch(LifecycleEvent.ON_STOP)
        debugViewImpl.clear()
        engagementManager.flushPending()
    }
}

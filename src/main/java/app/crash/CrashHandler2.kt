package app.crash

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * A thread-safe coroutine-based wrapper for handling uncaught exceptions.
 *
 * This class implements [Thread.UncaughtExceptionHandler], installs itself as the
 * default handler and delegates uncaught exceptions to registered [CrashHandler]
 * listeners within a coroutine. It also supports forwarding to the previously
 * registered default handler if present.
 *
 * @param defaultHandler An optional existing handler to preserve previous behavior.
 */
class CrashHandler2(
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    /**
     * Constructing an instance replaces the process-wide default handler.
     */
    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private val listeners = mutableListOf<CrashHandler>()

    private val mutex = Mutex()

    /**
     * Adds a [CrashHandler] to the internal listeners list.
     *
     * Listeners will be invoked (in order) one after another when a crash occurs.
     *
     * @param listener The [CrashHandler] implementation to register.
     */
    fun addListener(listener: CrashHandler) {
        listeners.add(listener)
    }

    /**
     * Called when an uncaught exception occurs on any thread of this application.
     *
     * Blocks while passing the crashing thread and error to each registered listener.
     * Afterwards the previous default handler is invoked; if there is none, or it is
     * another [CrashHandler2], the process is killed.
     *
     * @param thread The thread that threw the exception.
     * @param error The uncaught [Throwable].
     */
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // runBlocking holds the crashing thread until every listener and the chained handler have
        // returned.
        runBlocking {
            //only proceed if not currently in the middle of crash handling
            if(mutex.isLocked)return@runBlocking
            // A crash arriving while another is being handled returns early instead of waiting for
            // the lock.
            mutex.lock()
            try {
                // Listeners run in registration order; one that throws skips the rest and the
                // chained handler.
                listeners.forEach { it.handleUncaughtException(thread, error) }
                val defaultOne = defaultHandler

                //chain handler but only if it is not another CrashHandler2
                if (defaultOne != null && defaultOne !is CrashHandler2) {
                    // The previous handler decides how the process ends.
                    defaultOne.uncaughtException(thread, error)
                }else{
                    // With no handler to end the process, it is killed here.
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }finally {
                // Released in finally so a throwing listener does not leave the lock held.
                mutex.unlock()
            }
        }
    }
}

/*
 * Session state lives in memory, as a count of started activities and the time that count last
 * reached zero; only the session count is written to the preferences. SessionState is a separate
 * holder of a single integer, not connected to the tracker.
 */
package zennonix

import android.app.Activity
import android.content.SharedPreferences
import app.lifecycle.ActivityEventListener
import app.lifecycle.ActivityLifecycleEvent
import com.zoho.zennonix.core.getCurrentTimeMillis

/**
 * How long the app may stay in the background before the next start opens a new session.
 */
class SessionConfig(val backgroundTimeoutMillis: Long)

/**
 * A session starts with the first start() and again whenever an activity starts after the app
 * spent longer than the configured timeout in the background. Each new session is counted in the
 * preferences.
 */
class SessionTracker(private val preferences: SharedPreferences) : ActivityEventListener {

    /**
     * 0 means no session yet; start relies on this to open the first session only once.
     */
    var sessionStartTime = 0L
        private set
    private var config = SessionConfig(DEFAULT_TIMEOUT)
    /**
     * Start events minus stop events; 0 means no activity is visible.
     */
    private var startedActivities = 0
    private var backgroundSince = 0L

    val sessionCount: Int
        get() = preferences.getInt(SESSION_COUNT, 0)

    fun start() {
        if (sessionStartTime == 0L) newSession()
    }

    /**
     * The new config applies to later timeout checks and does not restart a session that is
     * already open.
     */
    fun start(config: SessionConfig) {
        this.config = config
        start()
    }

    private fun newSession() {
        sessionStartTime = getCurrentTimeMillis()
        // Reads, increments and writes back the count; apply() updates the in-memory preferences
        // at once, so sessionCount shows the new value immediately although the disk write happens
        // later.
        preferences.edit().putInt(SESSION_COUNT, sessionCount + 1).apply()
    }

    override fun onLifecycleEvent(event: ActivityLifecycleEvent, activity: Activity) {
        when (event) {
            ActivityLifecycleEvent.ON_START -> {
                // All three must hold: no activity visible before this start, an earlier trip to
                // the background, and a gap longer than the timeout. With the default 30 minutes,
                // returning after 31 minutes opens a session and returning after 29 does not.
                if (startedActivities == 0 && backgroundSince != 0L &&
                    getCurrentTimeMillis() - backgroundSince > config.backgroundTimeoutMillis
                ) {
                    newSession()
                }
                startedActivities++
            }
            ActivityLifecycleEvent.ON_STOP -> {
                // Clamped at zero, so a stop without a matching start cannot push the count
                // negative.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                // Only the last stop records the background time; when moving between activities
                // the new one starts before the old one stops, so the count never reaches zero.
                if (startedActivities == 0) backgroundSince = getCurrentTimeMillis()
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        const val DEFAULT_TIMEOUT = 30 * 60 * 1000L
        private const val SESSION_COUNT = "session_count"
    }
}

/**
 * A state value that starts at -2 until the first module initialisation resolves it.
 */
class SessionState {
    private var state = -2

    fun getState(): Int = state

    /**
     * Any integer is accepted and overwrites the previous value.
     */
    fun setState(value: Int) {
        state = value
    }
}

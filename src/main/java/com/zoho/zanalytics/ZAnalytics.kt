/*
 * Sets up the library and keeps each user's tracking choices. init starts the core, installs a
 * crash handler that records crashes, wires shake detection and the events provider, and marks the
 * module initialized. Each user's choices are a JSON string in a private SharedPreferences file
 * under "user_" plus the email, and the current user's email sits under current_user.
 * isUsageTrackingAllowed and isCrashReportingAllowed combine the module switches with that user's
 * choices, and the event and error recorders check them before storing anything. A recorded crash
 * also sets a flag that showLastSessionCrashedDialog clears on a later run.
 */
package com.zoho.zanalytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.crash.CrashHandler
import app.crash.CrashHandler2
import app.feedback.ShakeLifecycleObserver
import app.feedback.ShakeListener
import app.feedback.ShakeSensorRegistrar
import com.zoho.bookings.a.R
import com.zoho.zennonix.core.ZennonixDB
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.feedback.ZennonixFeedbackModuleImpl
import modules.ModuleProvider
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Entry point of the analytics library: init sets up event and non-fatal recording, crash
 * capture and shake to feedback. Each user (by email) keeps a tracking choice; the current user's
 * choice decides what is recorded.
 */
object ZAnalytics {

    /**
     * The SharedPreferences file that holds the per-user JSON entries and the current-user key.
     */
    private const val USERS = "zanalytics_users"
    private const val CURRENT = "current_user"
    /**
     * Key in Zennonix.prefs that recordCrash sets and showLastSessionCrashedDialog clears.
     */
    private const val LAST_SESSION_CRASHED = "last_session_crashed"

    /**
     * Kept for the life of the process; the null check in init uses it to tell whether the handler
     * is already installed.
     */
    private var crashHandler: CrashHandler2? = null

    /**
     * A second call for the same application does nothing.
     */
    @JvmStatic
    fun init(application: Application) {
        // Compared by identity: a different Application object runs the whole setup again, while
        // the crash handler below is still installed only once.
        if (Zennonix.isInitialized() && Zennonix.context === application) return
        Zennonix.init(application)
        // The crash handler is installed once per process: a second one would chain to the first.
        if (crashHandler == null) {
            // Wraps whatever default handler was set before init; the listener sends each crash to
            // recordCrash, which applies the current user's crash choice.
            crashHandler = CrashHandler2(Thread.getDefaultUncaughtExceptionHandler()).apply {
                addListener(object : CrashHandler {
                    override suspend fun handleUncaughtException(thread: Thread, throwable: Throwable): Any {
                        recordCrash(throwable)
                        return Unit
                    }
                })
            }
        }
        // The same registrar instance goes to ModuleProvider and to the lifecycle observer, so
        // both act on one sensor registration.
        val shakeRegistrar = ShakeSensorRegistrar(application, ShakeListener())
        ModuleProvider.shakeRegistrar = shakeRegistrar
        ModuleProvider.analyticsProvider = ZAnalyticsEvents
        Zennonix.appStateMonitor.addListener(ShakeLifecycleObserver(shakeRegistrar))
        // Started after the shake observer is added, so the observer is registered before the
        // monitor runs.
        Zennonix.appStateMonitor.start()
        ZennonixFeedbackModuleImpl.initialize(null)
        ZennonixModule.setInitializedValue(true)
    }

    /** Also kept as the current user's usage-stats choice. */
    @JvmStatic
    fun enable(application: Application) {
        // One call switches event tracking and error tracking on together.
        ZennonixModule.setEngagementTrackingStatus(true)
        ZennonixModule.setErrorTrackingStatus(true)
        setCurrentUserChoice("usage", true)
    }

    @JvmStatic
    fun disable(application: Application) {
        // Turns both module switches off, so both allowed checks return false whatever the user's
        // choices; only the user's usage choice is rewritten, and the crash choice stays as it
        // was.
        ZennonixModule.setEngagementTrackingStatus(false)
        ZennonixModule.setErrorTrackingStatus(false)
        setCurrentUserChoice("usage", false)
    }

    /**
     * Fetched from Zennonix.context on every access rather than held in a field.
     */
    private val users
        get() = Zennonix.context.getSharedPreferences(USERS, Context.MODE_PRIVATE)

    /**
     * Null for a null email or an unknown one; otherwise the stored JSON, parsed anew on each
     * call, so a change to it counts only once it is written back with store.
     */
    private fun stored(emailId: String?): JSONObject? =
        emailId?.let { users.getString("user_$it", null) }?.let { JSONObject(it) }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following stored call already sees the new value.
     */
    private fun store(emailId: String, details: JSONObject) {
        users.edit().putString("user_$emailId", details.toString()).apply()
    }

    /**
     * Null when no user is current; stored(null) is then null, and because null != false is true,
     * the allowed checks fall back to the module switches alone.
     */
    private val currentEmail: String?
        get() = users.getString(CURRENT, null)

    /**
     * The stored choices of a user, or null when this email was never registered.
     */
    @JvmStatic
    fun getUserDetails(emailId: String): UserDetails? = stored(emailId)?.let { UserDetails.from(it) }

    /**
     * Each call gives a fresh User with no email, and its other methods do nothing until
     * setEmailId has been called.
     */
    @JvmStatic
    fun getUserInstance(): User = User()

    /**
     * True when events may be recorded: analytics is enabled and the current user, if any, did
     * not opt out of tracking.
     */
    internal fun isUsageTrackingAllowed(): Boolean =
        ZennonixModule.isEngagementTrackingEnabled && stored(currentEmail)?.let { UserDetails.from(it).isUsageStatsEnabled } != false

    /**
     * True when errors may be recorded: error tracking is enabled and the current user, if any,
     * still allows crash reports.
     */
    internal fun isCrashReportingAllowed(): Boolean =
        ZennonixModule.isErrorTrackingEnabled && stored(currentEmail)?.let { UserDetails.from(it).isCrashReportingEnabled } != false

    /**
     * Changes a choice only for a user that is current and already stored; it never creates an
     * entry. Example: after setUserWithNoConsent(DONT_TRACK) the entry has no usage key, so usage
     * reads false; enable then writes usage true and events are recorded again for that user.
     */
    private fun setCurrentUserChoice(key: String, enabled: Boolean) {
        val email = currentEmail ?: return
        val details = stored(email) ?: return
        store(email, details.put(key, enabled))
    }

    /**
     * Stored under crash, which UserDetails.from reads with true as its default when the key is
     * absent.
     */
    @JvmStatic
    fun reportCrashForCurrentUser() = setCurrentUserChoice("crash", true)

    @JvmStatic
    fun dontReportCrashForCurrentUser() = setCurrentUserChoice("crash", false)

    /**
     * Runs from the crash handler's listener while the process is failing; a user who turned crash
     * reports off leaves neither a row nor the flag.
     */
    internal fun recordCrash(throwable: Throwable) {
        if (!isCrashReportingAllowed()) return
        // Goes to the CRASH table, which the stats sync sends as fatal; unlike
        // setNonFatalException, no sync is scheduled here.
        ZAnalyticsNonFatal.record(ZennonixDB.Table.CRASH, "crash", throwable, null)
        // commit: the process is about to end, so the flag must be on disk now.
        Zennonix.prefs.edit().putBoolean(LAST_SESSION_CRASHED, true).commit()
    }

    /**
     * Tells the user, once, that the app stopped unexpectedly the last time it ran. Nothing is
     * shown when the previous session ended normally.
     */
    @JvmStatic
    fun showLastSessionCrashedDialog(activity: Activity, themeResId: Int, onDismiss: DialogInterface.OnDismissListener?) {
        // The flag is cleared before the dialog is built, so one recorded crash gives the notice
        // at most once, even if this is called again.
        if (!Zennonix.prefs.getBoolean(LAST_SESSION_CRASHED, false)) return
        Zennonix.prefs.edit().putBoolean(LAST_SESSION_CRASHED, false).apply()
        AlertDialog.Builder(activity, themeResId)
            .setTitle(R.string.zanalytics_crash_dialog_title)
            .setMessage(R.string.zanalytics_crash_dialog_message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(onDismiss)
            .show()
    }

    /**
     * A user's stored choices.
     */
    class UserDetails(
        val isUsageStatsEnabled: Boolean,
        val isCrashReportingEnabled: Boolean,
        val isTrackingAnonymously: Boolean
    ) {
        internal companion object {
            /**
             * type is required: getString throws when it is missing, and valueOf throws on an
             * unknown name. Example: {"type":"ANONYMOUS"} gives usage true, crash true and
             * anonymous true, while {"type":"DONT_TRACK"} gives usage false.
             */
            fun from(json: JSONObject): UserDetails {
                val type = User.DefaultType.valueOf(json.getString("type"))
                return UserDetails(
                    json.optBoolean("usage", type != User.DefaultType.DONT_TRACK),
                    json.optBoolean("crash", true),
                    type == User.DefaultType.ANONYMOUS
                )
            }
        }
    }

    /**
     * Registers, changes and removes the tracking choice of the user whose email is set.
     */
    class User internal constructor() {

        /**
         * Stored by name under type, so renaming a constant would make valueOf fail on entries
         * already saved.
         */
        enum class DefaultType {
            WITH_ID,
            ANONYMOUS,
            DONT_TRACK
        }

        /**
         * Null until setEmailId is called; every method below returns at once while it is null.
         */
        private var emailId: String? = null

        fun setEmailId(emailId: String) {
            this.emailId = emailId
        }

        /**
         * Stores the choice the user made in the app's own consent dialog and makes the user
         * current.
         */
        fun setUserWithNoConsent(type: DefaultType) {
            val email = emailId ?: return
            val details = stored(email) ?: JSONObject()
            // Removing usage lets the new type's default decide usage again, while a stored crash
            // choice is kept. Example: a user with usage true who now picks DONT_TRACK ends with
            // usage read as false.
            details.remove("usage")
            store(email, details.put("type", type.name))
            // Replaces any user that was current before.
            users.edit().putString(CURRENT, email).apply()
        }

        /**
         * Makes the user current with the choice stored for it; a user with no stored choice is
         * tracked with its id.
         */
        fun setUser(activity: Activity, themeResId: Int, onDismiss: DialogInterface.OnDismissListener?) {
            val email = emailId ?: return
            // An entry that already exists keeps its type and choices; only an unknown email gets
            // a new WITH_ID entry.
            if (stored(email) == null) {
                store(email, JSONObject().put("type", DefaultType.WITH_ID.name))
            }
            users.edit().putString(CURRENT, email).apply()
        }

        /**
         * Changes the type only for an email that already has an entry; its usage and crash
         * choices stay, so a stored usage value still overrides the new type's default.
         */
        private fun setType(type: DefaultType) {
            val email = emailId ?: return
            val details = stored(email) ?: return
            store(email, details.put("type", type.name))
        }

        fun trackWithEmailId() = setType(DefaultType.WITH_ID)

        fun trackAnonymously() = setType(DefaultType.ANONYMOUS)

        /**
         * Forgets the user's choices; if it was the current user, no user is current afterwards.
         */
        fun removeUser() {
            val email = emailId ?: return
            // The entry and the current-user key are removed in one edit, so both changes are
            // applied together.
            val editor = users.edit().remove("user_$email")
            if (currentEmail == email) editor.remove(CURRENT)
            editor.apply()
        }
    }
}

/*
 * Base class for feature modules. Its companion holds process-wide state that all modules share:
 * in-memory flags and counters behind setters and getters, switches persisted in Zennonix.prefs,
 * the listener lists and the set of registered modules. Each instance reaches shared services
 * lazily through Zennonix and gets its own preferences file, named by its ModuleType. The first
 * call to initialize, from whichever module makes it, starts the shared trackers once per process;
 * every call then runs the subclass's onInitialized. Equality and hashing go only by moduleType,
 * so a set holds at most one module per type.
 */
package com.zoho.zennonix.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.core.content.edit
import com.zoho.bookings.a.R
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import zennonix.Zennonix
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import listeners.AnalyticsListener
import listeners.CrashListener
import listeners.FeedbackListener
import logging.AppticsLogger

abstract class ZennonixModule {
    /**
     * Drives equals, hashCode, the preference file name and getModuleId.
     */
    abstract val moduleType: ModuleType

    abstract val analyticsProvider: AnalyticsListener?

    abstract val crashProvider: CrashListener?

    abstract val feedbackProvider: FeedbackListener?
    abstract fun onInitialized()

    enum class ModuleType(
        val moduleId: Int,
        val moduleName: String,
        val preferenceFileName: String,
    ) {
        // getModuleId returns moduleId only when a module of that type is registered. Several
        // types share the value -1.
        ANALYTICS(-1, "", "analytics_settings"),
        CRASH_TRACKER(-1, "", "zennonix_crash_settings"),
        IN_APP_FEEDBACK(-1, "", "feedback_settings"),
        QUARTZ(-1, "", ""),
        IN_APP_UPDATE(3, "appupdate", "zennonixAppUpdateFileName"),
        IN_APP_RATING(1, "rateus", "inAppRatingsSettings"),
        REMOTE_CONFIG(2, "remoteconfig", "rc_settings"),
        CROSS_PROMOTION(7, "crosspromo", ""),
        LOGGER(-1, "", ""),
        PUSH_NOTIFICATION(-1, "", "") ;
    }

    companion object {
        /**
         * These in-memory values are lost when the process restarts, unlike the prefs-backed
         * switches written by the setters below.
         */
        private var locale: Locale? = null
        private var initialized = false
        private var debugEnabled = false
        private var lastSyncTime: Long = 0
        private var sessionStarted = false
        private var sessionState = 0
        private var syncCount = 0
        private var sessionCount = 0
        private var trackingEnabled = false
        private var appConfigReady = false
        private var firstLaunch = true
        /**
         * Both start at -1, and initialize overwrites them on its first run.
         */
        private var networkType = -1
        private var previousVersionCode = -1

        /**
         * getAndSet is atomic, so even with concurrent callers only one initialize call runs the
         * startup block.
         */
        private val initGuard = AtomicBoolean(false)

        private val mutex = Mutex()

        private val syncLock = Any()

        fun setSessionStateValue(value: Int) {
            sessionState = value
        }

        /**
         * This and the other prefs writers persist across restarts, unlike the plain field
         * setters.
         */
        fun setVersionArchived(isArchived: Boolean) {
            Zennonix.prefs.edit { putBoolean("is_version_archived", isArchived) }
        }

        fun setDebugEnabledValue(value: Boolean) {
            debugEnabled = value
        }

        /**
         * When never written, this switch and the error-tracking switch both read back as true
         * (see the getters below).
         */
        fun setEngagementTrackingStatus(isEnabled: Boolean) {
            Zennonix.prefs.edit { putBoolean("engagement_tracking_status", isEnabled) }
        }

        fun setErrorTrackingStatus(enabled: Boolean) {
            Zennonix.prefs.edit { putBoolean("error_tracking_status", enabled) }
        }

        fun setLastSyncTimeValue(value: Long) {
            lastSyncTime = value
        }

        fun setInitializedValue(value: Boolean) {
            initialized = value
        }

        fun setSyncCountValue(value: Int) {
            syncCount = value
        }

        /**
         * A null timezone leaves the stored value as it is rather than clearing it.
         */
        fun setTimeZonePref(timezone: String?) {
            timezone?.let {
                Zennonix.prefs.edit { putString("timezone_pref", it) }
            }
        }


        /**
         * The contains check, which uses the listener's equals, keeps each listener in the list
         * only once.
         */
        fun addAnalyticsListener(listener: AnalyticsListener) {
            if (!analyticsListeners.contains(listener)) {
                analyticsListeners.add(listener)
            }
        }

        fun addCrashListener(listener: CrashListener) {
            if (!crashListeners.contains(listener)) {
                crashListeners.add(listener)
            }
        }

        /**
         * Feedback listeners are stored through pendingTasksList, which is the pendingTasks list.
         */
        fun addFeedbackListener(listener: FeedbackListener) {
            if (!pendingTasksList.contains(listener)) {
                pendingTasksList.add(listener)
            }
        }

        /**
         * Returns the backing list itself, so a caller that adds or removes entries changes the
         * shared list.
         */
        val analyticsListeners: ArrayList<AnalyticsListener>
            get() = debugListeners

        val previousVersionCodeValue: Int
            get() = previousVersionCode

        val crashListeners: ArrayList<CrashListener>
            get() = pendingCallbacks

        val batteryLevel: Int
            get() = Zennonix.context.getBatteryLevel()


        val isTrackingEnabledFlag: Boolean
            get() = trackingEnabled

        val networkTypeName: String
            get() = Zennonix.context.getNetworkType()

        val isEngagementTrackingEnabled: Boolean
            get() = Zennonix.prefs.getBoolean("engagement_tracking_status", true)

        val isErrorTrackingEnabled: Boolean
            get() = Zennonix.prefs.getBoolean("error_tracking_status", true)

        val pendingTasksList: ArrayList<FeedbackListener>
            get() = pendingTasks

        val isAppConfigReady: Boolean
            get() = appConfigReady

        val localeValue: Locale?
            get() = locale

        val modulesSet: Set<ZennonixModule>
            get() = modules

        /**
         * The id comes from the enum, not from the instance. For example, with a REMOTE_CONFIG
         * module registered this returns 2; with none registered it returns null.
         */
        fun getModuleId(module: ModuleType): Int? {
            return modulesSet.find { it.moduleType == module }?.let {
                module.moduleId
            }
        }

        val connectionStatus: Int
            get() = Zennonix.context.getConnectionStatus()

        val deviceOrientation
            get() = Zennonix.context.getOrientation()

        val sessionCountValue: Int
            get() = sessionCount

        val totalStorageValue: String
            get() = getTotalStorage()

        val networkOperatorName: String
            get() = Zennonix.context.getNetworkOperator()

        val lastSyncTimeValue: Long
            get() = lastSyncTime

        fun isDeviceCheckPassed(): Boolean = checkDevice()

        fun getContext(): Context = Zennonix.context

        /**
         * The theme of the library's screens.
         */
        fun getThemeRes(): Int = R.style.ZAnalytics_Theme

        fun isDynamicThemeEnabled(): Boolean = Zennonix.prefs.getBoolean("dynamic_theme", false)

        /**
         * Dark system bar icons while the app is in its light (day) configuration.
         */
        fun useLightSystemBars(): Boolean =
            Zennonix.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES

        /**
         * Holds the registered modules. Because equality goes by moduleType, adding a second
         * module of the same type leaves the set unchanged.
         */
        private val modules = mutableSetOf<ZennonixModule>()
        private val debugListeners = arrayListOf<AnalyticsListener>()
        private val pendingCallbacks = arrayListOf<CrashListener>()
        private val pendingTasks = arrayListOf<FeedbackListener>()

        fun isFirstLaunch(): Boolean = firstLaunch
        fun getSyncCount(): Int = syncCount
        fun isInitialized(): Boolean = initialized

        fun getTimeZonePref(): String? {
            return Zennonix.prefs.getString("timezone_pref", null)
        }

        fun getTotalMemory(): String = getTotalMemory(Zennonix.context)
        fun isNetworkConnected(): Boolean = Zennonix.context.isNetworkConnected()
        fun isVersionArchived(): Boolean = Zennonix.prefs.getBoolean("is_version_archived", false)
        val isDebugEnabledFlag: Boolean get() = debugEnabled
        val isSessionStartedFlag: Boolean get() = sessionStarted

        /**
         * One-time work that waits 5 minutes, needs a connected network and a battery that is not
         * low, and retries with exponential backoff starting at 60 minutes. Because of REPLACE,
         * calling this again drops any pending request and restarts the 5-minute wait.
         */
        fun scheduleStatsSync() {
            try {
                val constraints = Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val statsSyncRequest = OneTimeWorkRequestBuilder<StatsSyncWorker>()
                    .setConstraints(constraints)
                    .setInitialDelay(5, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.MINUTES)
                    .addTag("ZennonixStatsSync")
                    .build()

                WorkManager.getInstance(Zennonix.context).enqueueUniqueWork(
                    "ZennonixStatsSync",
                    ExistingWorkPolicy.REPLACE,
                    statsSyncRequest
                )
            } catch (e: IllegalStateException) {
                // WorkManager.getInstance throws IllegalStateException when WorkManager has not
                // been initialized. That case is logged and no work is queued.
                AppticsLogger.logException("ZennonixModule", e)
            }
        }
    }

    val context: Context
        get() = Zennonix.context

    /**
     * Null when the tracker returns null or its get() yields null.
     */
    protected val currentActivity: Activity?
        get() = Zennonix.activityTracker.getActivity()?.get()

    /**
     * This and the other lazy providers read Zennonix on first access and keep that value for this
     * instance, so a later change in Zennonix is not seen here.
     */
    protected val settingsProvider by lazy {
        Zennonix.settingsProvider
    }

    private val storageProvider by lazy {
        Zennonix.storageProvider
    }

    private val analyticsRepository by lazy {
        Zennonix.analyticsRepository
    }

    protected val configProvider by lazy {
        Zennonix.configProvider
    }

    private val syncProvider by lazy {
        Zennonix.syncProvider
    }

    protected val trackerProvider by lazy {
        Zennonix.trackerProvider
    }

    internal val zennonixServices
        get() = Zennonix.services

    private var sharedPreferences: SharedPreferences? = null

    /**
     * Created on first call with getSecurePreferences and this module's preferenceFileName, then
     * reused for later calls on this instance.
     */
    fun getSharedPreferences(): SharedPreferences {
        if (sharedPreferences == null) {
            sharedPreferences = getSecurePreferences(context, moduleType.preferenceFileName)
        }
        return sharedPreferences!!
    }


    fun initialize(activity: Activity?) {
        // Only the first module to initialize starts the shared trackers.
        if (!initGuard.getAndSet(true)) {
            Zennonix.appStateMonitor.start()
            Zennonix.sessionTracker.start()
            Zennonix.sessionManager.start(Zennonix.sessionConfig)
            Zennonix.activityTracker.setActivity(activity)

            // These two values feed the state choice below.
            networkType = context.getRetryCount()
            previousVersionCode = context.getSyncInterval()
            val stateHolder = Zennonix.sessionState
            // The state is changed only when it reads -2. With networkType 1 and
            // previousVersionCode 3 it becomes 4; with networkType 1 and previousVersionCode 0 it
            // becomes 1; with any other networkType it becomes -1.
            if (stateHolder.getState() == -2) {
                val resolved = if (networkType == 1) {
                    if (previousVersionCode != 0) 4 else 1
                } else {
                    -1
                }
                stateHolder.setState(resolved)
            }
        }
        // This runs on every call, including repeat calls and calls from modules after the first,
        // so onInitialized must tolerate being called when the trackers are already running.
        onInitialized()
    }

    /**
     * Two instances of different subclasses count as equal if they report the same moduleType.
     */
    override fun equals(other: Any?): Boolean {
        return other is ZennonixModule && other.moduleType == this.moduleType
    }

    override fun hashCode(): Int {
        return moduleType.hashCode()
    }
}

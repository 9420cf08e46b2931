/*
 * Process-wide setup object. init binds the application and builds the session tracker, settings,
 * local database, feedback store and lifecycle dispatcher, and registers the activity and session
 * trackers as listeners. Most parts are lateinit, so reading them before init throws;
 * isInitialized lets callers check first. sessionManager and analyticsRepository are aliases of
 * sessionTracker and storageProvider, while prefs and syncProvider are rebuilt from the context on
 * each access and also need init first.
 */
package zennonix

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.work.WorkManager
import app.lifecycle.LifeCycleDispatcher
import com.zoho.zennonix.core.ZennonixDB
import feedback.LocalFeedbackService
import feedback.UserDataStore
import network.ApiCaller
import network.LocalAnalyticsService
import tracking.EventTracker

/**
 * The library's shared parts, made once by init: the application context and preferences, the
 * activity and session tracking, the local store, the feedback store and the service the stats go
 * to.
 */
object Zennonix {

    lateinit var context: Context
        private set

    /**
     * Same file as the preference helpers and the settings use, so the retry count, sync interval,
     * uuid and session count all share it.
     */
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("zennonix_prefs", Context.MODE_PRIVATE)

    val activityTracker = ActivityTracker()

    lateinit var appStateMonitor: LifeCycleDispatcher
        private set

    lateinit var sessionTracker: SessionTracker
        private set

    val sessionManager: SessionTracker
        get() = sessionTracker

    val sessionConfig = SessionConfig(SessionTracker.DEFAULT_TIMEOUT)

    val sessionState = SessionState()

    lateinit var settingsProvider: ZennonixSettings
        private set

    lateinit var storageProvider: ZennonixDB
        private set

    val analyticsRepository: ZennonixDB
        get() = storageProvider

    /**
     * Where feedback is kept and sent: the stand-in for the feedback service.
     */
    lateinit var configProvider: UserDataStore
        private set

    val syncProvider: WorkManager
        get() = WorkManager.getInstance(context)

    val trackerProvider = EventTracker()

    /**
     * Where stats go: the stand-in for the analytics service.
     */
    internal var services: ApiCaller = LocalAnalyticsService()

    /**
     * Checks only context, which init assigns first; the other lateinit members are set later in
     * the same call.
     */
    fun isInitialized(): Boolean = this::context.isInitialized

    /**
     * Sets everything up for this application; a second call for the same application does
     * nothing.
     */
    fun init(application: Application) {
        // Calling again with the same application returns early, so no second dispatcher is built;
        // a different application rebuilds every part.
        if (isInitialized() && context === application) return
        context = application
        // The tracker is built from prefs, which reads context, so context has to be assigned
        // before this line.
        sessionTracker = SessionTracker(prefs)
        settingsProvider = ZennonixSettings(application)
        storageProvider = ZennonixDB(application)
        configProvider = LocalFeedbackService(application)
        // apply registers both trackers on the new dispatcher before the dispatcher is stored.
        appStateMonitor = LifeCycleDispatcher(application).apply {
            addListener(activityTracker)
            addListener(sessionTracker)
        }
    }
}

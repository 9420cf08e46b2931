/*
 * Plugs in-app feedback into the core module system by mapping the base module's context,
 * preferences, config provider and current activity onto feedback-facing properties. Providers are
 * resolved on each property read rather than stored, so each value reflects ModuleProvider or
 * FeedbackController state at the moment of access. Device metadata for a report is assembled on
 * demand.
 */
package com.zoho.zennonix.feedback

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.zoho.zennonix.core.ZennonixModule
import feedback.UserDataStore
import app.feedback.DeviceMetaInfo
import app.feedback.FeedbackController
import app.feedback.ZennonixFeedbackModule
import com.zoho.zennonix.core.getTotalMemory
import app.feedback.ShakeSensorRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import modules.ModuleProvider
import listeners.AnalyticsListener as AnalyticsProvider
import listeners.FeedbackListener as FeedbackProvider
import zennonix.Zennonix
import tracking.TrackerEvent

/**
 * Implementation of [FeedbackModule] and [ZennonixModule] related methods
 *
 * [ZennonixFeedbackModuleImpl] responsible are implementing properties and methods as defined in [FeedbackModule]
 * and [ZennonixModule] to provide resources, Context or settings for various initialization purposes
 */
object ZennonixFeedbackModuleImpl : ZennonixModule(), ZennonixFeedbackModule {
    override val crashProvider: Nothing?
        get() = null

    override fun onInitialized() {
        CoroutineScope(Dispatchers.IO).launch {
            trackerProvider.flow.filterIsInstance<TrackerEvent>().collectLatest {

            }
        }

    }

    override val moduleType: ModuleType
        get() = ModuleType.IN_APP_FEEDBACK
    override val analyticsProvider: AnalyticsProvider?
        get() {
            // Analytics is exposed only while FeedbackController asks for the rating prompt;
            // otherwise callers get null. The same getter can therefore return different results
            // across calls.
            return if (FeedbackController.isShowRatingPrompt) ModuleProvider.analyticsProvider else null
        }

    override val feedbackProvider: FeedbackProvider?
        get() = null

    val shakeSensorRegistrar: ShakeSensorRegistrar?
        get() = ModuleProvider.shakeRegistrar

    fun getFeedbackSettings() = trackerProvider

    /**
     * Builds a fresh DeviceMetaInfo on every call. It pairs current orientation, connectivity,
     * battery and network type readings with total memory and the current session's start time
     * from the session tracker.
     */
    override fun createModuleSettings(): DeviceMetaInfo =
        DeviceMetaInfo(
            deviceOrientation, connectionStatus,
            batteryLevel, networkTypeName,
            getTotalMemory(context), Zennonix.sessionTracker.sessionStartTime
        )

    override val preferences: SharedPreferences
        get() = getSharedPreferences()
    override val feedbackManager: UserDataStore
        get() = super.configProvider
    override val moduleContext: Context
        get() = super.context
    override val activity: Activity?
        get() = currentActivity

}

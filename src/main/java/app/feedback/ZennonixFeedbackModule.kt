/*
 * The feedback screens reach the activity, context, preferences, feedback store and device details
 * through this contract; deviceMetaInfo is its only member with a body.
 */
package app.feedback

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import feedback.UserDataStore

/**
 * What the feedback screens need from the feedback module: the foreground activity, a context,
 * the module's preferences, where feedback is kept, and the device details sent with it.
 */
interface ZennonixFeedbackModule {
    /**
     * Null when no activity is in front, so callers must check it before use.
     */
    val activity: Activity?
    val moduleContext: Context
    val preferences: SharedPreferences
    val feedbackManager: UserDataStore

    fun createModuleSettings(): DeviceMetaInfo

    /**
     * Read afresh on each access, so it reflects the device at the moment of the report.
     */
    val deviceMetaInfo: DeviceMetaInfo
        get() = createModuleSettings()
}

/*
 * Stores errors the app catches, and the crashes ZAnalytics.recordCrash passes in, as rows for the
 * stats sync. setNonFatalException checks initialization and the crash-reporting choice, writes a
 * NON_FATAL row through record and schedules a sync. record builds the JSON both kinds share:
 * stack trace, exception class name, time, screen, session start, battery, network type and
 * orientation.
 */
package com.zoho.zanalytics

import android.util.Log
import com.zoho.zennonix.core.ZennonixDB
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.getBatteryLevel
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.core.getNetworkType
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Records errors the app caught: each is stored with its stack trace, custom properties, screen
 * and device state until a stats sync sends it.
 */
object ZAnalyticsNonFatal {

    /**
     * With this form the stored row has no customprops key.
     */
    @JvmStatic
    fun setNonFatalException(throwable: Throwable) = setNonFatalException(throwable, null)

    /**
     * Nothing is recorded while error tracking is off for the app or the current user.
     */
    @JvmStatic
    fun setNonFatalException(throwable: Throwable, customProps: JSONObject?) {
        // Uses the same check as crashes, so a user who turned crash reports off also stops
        // non-fatals from being stored.
        if (!Zennonix.isInitialized() || !ZAnalytics.isCrashReportingAllowed()) return
        record(ZennonixDB.Table.NON_FATAL, "nonfatal", throwable, customProps)
        ZennonixModule.scheduleStatsSync()
    }

    /**
     * Stores one error row in the raw form the crash sync reads: the stack trace under
     * messageKey ("crash" or "nonfatal") and the time under "happendat".
     */
    internal fun record(table: ZennonixDB.Table, messageKey: String, throwable: Throwable, customProps: JSONObject?) {
        val context = Zennonix.context
        // Read once so the JSON field, the sessionStartTime column and, for a NON_FATAL row, the
        // sessionId column all carry the same value.
        val sessionStart = Zennonix.sessionTracker.sessionStartTime
        val json = JSONObject()
            .put(messageKey, Log.getStackTraceString(throwable))
            .put("issuename", throwable.javaClass.name)
            .put("happendat", getCurrentTimeMillis())
            .put("screenname", Zennonix.activityTracker.getActivity()?.get()?.localClassName ?: "")
            .put("sessionstarttime", sessionStart)
            .put("batteryin", context.getBatteryLevel())
            .put("networkstatus", context.getNetworkType())
            .put("orientation", context.resources.configuration.orientation)
        // Added only when given, so a row without custom properties has no customprops key at all.
        if (customProps != null) json.put("customprops", customProps)
        // record itself checks neither initialization nor tracking choices; its callers do that
        // first.
        Zennonix.storageProvider.insert(table, json.toString(), 0, -1, sessionStart, sessionStart)
    }
}

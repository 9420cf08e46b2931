/*
 * Records analytics events for later upload. addEvent checks initialization and
 * ZAnalytics.isUsageTrackingAllowed, stores a JSON row in the ENGAGEMENT table, passes the same
 * id, values and time to the tracker provider, and schedules a stats sync, which StatsSyncWorker
 * carries out. ZAnalytics.init also registers this object as ModuleProvider.analyticsProvider.
 */
package com.zoho.zanalytics

import com.zoho.zennonix.core.ZennonixDB
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.getCurrentTimeMillis
import listeners.AnalyticsListener
import org.json.JSONObject
import tracking.TrackerEvent
import zennonix.Zennonix

/**
 * Records events: each one is stored with its id, custom values, time and screen until a stats
 * sync sends it, and is republished to the modules that follow events.
 */
object ZAnalyticsEvents : AnalyticsListener {

    /**
     * Passes an empty map, so customprops is stored as an empty object.
     */
    @JvmStatic
    fun addEvent(event: ZAEventProtocol) = addEvent(event, HashMap())

    /**
     * Nothing is recorded while usage tracking is off for the app or the current user.
     */
    @JvmStatic
    fun addEvent(event: ZAEventProtocol, customValues: HashMap<String, String>) {
        if (!Zennonix.isInitialized() || !ZAnalytics.isUsageTrackingAllowed()) return
        // One timestamp serves both the stored row and the tracker event, so the two agree.
        val time = getCurrentTimeMillis()
        val json = JSONObject()
            .put("eventid", event.getValue())
            .put("customprops", JSONObject(customValues))
            .put("happendat", time)
            .put("screenname", Zennonix.activityTracker.getActivity()?.get()?.localClassName ?: "")
            .put("sessionstarttime", Zennonix.sessionTracker.sessionStartTime)
        // The session start is stored both as a JSON field and as the row's sessionStartTime
        // column.
        Zennonix.storageProvider.insert(
            ZennonixDB.Table.ENGAGEMENT, json.toString(), 0, -1, Zennonix.sessionTracker.sessionStartTime
        )
        // The tracker gets its own copy of the map, so later changes the caller makes to
        // customValues don't reach it.
        Zennonix.trackerProvider.track(TrackerEvent(event.getValue(), HashMap(customValues), time))
        ZennonixModule.scheduleStatsSync()
    }
}

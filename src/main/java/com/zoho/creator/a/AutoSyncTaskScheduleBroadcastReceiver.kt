/*
 * Reacts only to its own action, which is built from the package name, and only while the user
 * keeps auto sync on. Otherwise neither the sync nor the next alarm is scheduled, so the daily
 * chain stops.
 */
package com.zoho.creator.a

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The alarm of the daily offline auto sync: it hands the sync to WorkManager and schedules the
 * next day's alarm.
 */
class AutoSyncTaskScheduleBroadcastReceiver : BroadcastReceiver() {

    companion object {
        @JvmStatic
        fun getActionString(context: Context): String = context.packageName + ".AUTO_SYNC_TASK_SCHEDULE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == getActionString(context) && OfflineSyncingUtil.isAutoSyncEnabledByUser(context)) {
            OfflineSyncingUtil.scheduleSyncTaskToWorkManager(context)
            OfflineSyncingUtil.scheduleAutoSync(context)
        }
    }
}

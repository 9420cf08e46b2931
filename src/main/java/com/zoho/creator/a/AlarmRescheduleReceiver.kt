/*
 * Handles boot, clock-change and time-zone-change broadcasts by asking OfflineSyncingUtil to
 * schedule auto sync again; any other action falls through the when and does nothing.
 */
package com.zoho.creator.a

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarms are lost on reboot and drift with clock changes: the auto sync alarm is set again. */
class AlarmRescheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED ->
                OfflineSyncingUtil.scheduleAutoSyncIfEnabledByUser(context, true)
        }
    }
}

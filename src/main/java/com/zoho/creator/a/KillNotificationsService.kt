/*
 * A bound, sticky service whose only work is clearing one notification when the app's task is
 * removed.
 */
package com.zoho.creator.a

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound while the offline sync shows its notification: when the app's task is removed, the
 * notification goes with it.
 */
class KillNotificationsService : Service() {

    inner class KillBinder : Binder() {
        /**
         * Exposes the service object to whoever binds.
         */
        @JvmField
        val service: Service = this@KillNotificationsService
    }

    private val binder = KillBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * START_STICKY asks the system to recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(666)
        stopSelf()
    }
}

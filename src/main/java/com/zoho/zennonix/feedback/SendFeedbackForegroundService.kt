/*
 * Sends one saved feedback report as a foreground service instead of through WorkManager, and
 * reports the outcome through notifications. onCreate posts an indeterminate progress notification
 * as the foreground notification. onStartCommand launches a coroutine that sends the row whose id
 * is held in the feedback object's feedbackRowId and stores the outcome in serviceState. When that
 * outcome is final the service stops itself, and onDestroy reads serviceState to post either a
 * sent notification or a failure notification with retry and dismiss broadcasts. All notifications
 * share one channel and one notification id.
 */
package com.zoho.zennonix.feedback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import support.FeedbackState

class SendFeedbackForegroundService : Service() {

    /**
     * Resolved on first use, which is the send in fetchFeedbackResult, not when the service is
     * constructed.
     */
    private val repositoryLazy = lazy {
        ZennonixFeedback.repository
    }
    private val repository
        get() = repositoryLazy.value

    private val channelId = "zennonix_feedback_channel"
    /**
     * Written by the send coroutine and read in onDestroy to pick the closing notification; it
     * stays INTITAL if the service is destroyed before a result arrives.
     */
    private var serviceState = FeedbackState.INTITAL
    /**
     * Shared by the progress, success and retry notifications, so each one posted replaces the
     * previous one instead of stacking.
     */
    private var notificationId = 1
    /**
     * Distinct request codes keep the retry and delete broadcasts as separate PendingIntents.
     */
    private val retryRequestCode = 503
    private val deleteRequestCode = 204
    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly, so the
        // progress notification is posted here before any work begins.
        startForeground(notificationId, buildProgressNotification())
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop the service once sending has reached a final state
        CoroutineScope(M3.Y_2.b()).launch {
            // The result must be stored before stopSelf, because onDestroy decides which
            // notification to show from this field.
            serviceState = fetchFeedbackResult()
            if (
                serviceState == FeedbackState.SUCCESS
                || serviceState == FeedbackState.RETRY
                || serviceState == FeedbackState.FAILURE
            ) {
                stopSelf()
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so a restart with a null intent still sends the row currently held in
        // feedbackRowId.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // SUCCESS also puts the row id back to -1, while RETRY and FAILURE keep it so a retry can
        // send the same row again.
        when (serviceState) {
            FeedbackState.SUCCESS -> {
                showSuccessNotification()
                ZennonixFeedback.feedbackRowId = -1
            }

            FeedbackState.RETRY, FeedbackState.FAILURE -> {
                showRetryNotification()
            }

            else -> serviceState = FeedbackState.INTITAL
        }
    }

    private fun buildProgressNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from Android O onward; creating a channel whose id already
        // exists leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    getString(R.string.feedback_notification_title),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, channelId)
            } else Notification.Builder(this)

        return notificationBuilder
            .setContentTitle(getString(R.string.feedback_notification_title))
            .setContentText(getString(R.string.feedback_notification_sending))
            .setProgress(100, 1, true)
            .setSmallIcon(ZennonixFeedback.smallIconRes)
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(true)
            .build()
    }

    private fun showSuccessNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    getString(R.string.feedback_notification_title),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, channelId)
            } else Notification.Builder(this)

        notificationBuilder
            .setContentTitle(getString(R.string.feedback_notification_title))
            .setContentText(getString(R.string.feedback_notification_sent))
            .setProgress(0, 0, false)
            .setSmallIcon(ZennonixFeedback.smallIconRes)
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

        val notificationManager = NotificationManagerCompat.from(this)
        // Posted under notificationId, so it takes the place of the progress notification.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun showRetryNotification() {
        // Both broadcasts go to FeedbackReceiver, which tells retry from dismissal by the action
        // string.
        val retryIntent = Intent(this, FeedbackReceiver::class.java)
        retryIntent.action = "RETRY"
        val retryPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this,
            retryRequestCode,
            retryIntent,
            PendingIntent.FLAG_MUTABLE
        )

        val deleteIntent = Intent(this, FeedbackReceiver::class.java)
        deleteIntent.action = "DELETE"
        val deletePendingIntent = PendingIntent.getBroadcast(
            this,
            deleteRequestCode,
            deleteIntent,
            PendingIntent.FLAG_MUTABLE
        )

        val builder =
            NotificationCompat.Builder(this, channelId)
                .n(ZennonixFeedback.smallIconRes)
                .i(getString(R.string.feedback_notification_failed))
                .m(0)
                .j(deletePendingIntent)
                .addAction(0, getString(R.string.feedback_notification_retry), retryPendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }

    private suspend fun fetchFeedbackResult(): FeedbackState {
        val status = repository.sendFeedback(ZennonixFeedback.feedbackRowId)
        // Maps the repository status by its enum name: SUCCESS and RETRY pass through and any
        // other name becomes FAILURE, so every completed send leads onStartCommand to stop the
        // service.
        return when (status.name) {
            "SUCCESS" -> {
                FeedbackState.SUCCESS
            }

            "RETRY" -> {
                FeedbackState.RETRY
            }

            else -> {
                FeedbackState.FAILURE
            }
        }
    }

}

/*
 * Runs as a WorkManager coroutine job that works through pending offline-setup entries in the
 * records database, storing each listed component offline and retrying while any entry is still
 * pending. doWork prepares the setup table on the first attempt only, then fetches the jobs for
 * setup type 2. While it iterates those jobs and their components, it shows an ongoing progress
 * notification and removes or re-marks each entry depending on how storing it ended. The companion
 * builds that notification, and a no-op OfflineHelper is handed to the storing utility so that
 * progress callbacks are dropped and cancellation is never signalled.
 */
package com.zoho.creator.a

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.OfflineHelper

class AutoSyncWorker(
    private val context: Context,
    private val workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    private val notificationManager = context
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val offlineHelper = DefaultOfflineHelper()

    override suspend fun doWork(): Result {
        // Without the records helper there is nothing to work on yet, so WorkManager is asked to
        // run the job again later instead of failing it.
        val dbHelper = ZOHOCreator.recordDBHelper ?: return Result.retry()

        // runAttemptCount is 0 only on the first run, so retries skip table initialisation and go
        // straight to the pending entries.
        if (workerParams.runAttemptCount == 0) {
            dbHelper.apply {
                // When EXECUTE_FOR_OLD_ENTRIES is set, the table is initialised with true only if
                // offline components already exist. When the key is unset it defaults to false,
                // and the table is always initialised with false.
                if (workerParams.inputData.getBoolean(EXECUTE_FOR_OLD_ENTRIES, false)) {
                    if (isOfflineComponentsAvailable(true)) {
                        initializeOfflineSetupTableForSync(true)
                    }
                } else {
                    initializeOfflineSetupTableForSync(false)
                }
            }
        }

        // The same constraints object drives both the job query and the final pending check, so
        // both consider setup type 2 only.
        val dbConstraints = ZCRecordsDBHelper.OfflineSetupQueryConstraints().apply {
            setupTypeFilter = 2
        }

        try {
            val jobList = dbHelper.getJobInfoListForOfflineSyncing(dbConstraints)

            if (jobList.isNotEmpty()) {
                // ID 500 is the same one cancelled in finally, so the notification is removed
                // however the loop ends.
                notificationManager.notify(500, getNotification(context))

                jobList.forEach { jobInfo ->
                    val componentList = jobInfo.offlineComponentList ?: return@forEach

                    // Each component has its own try, so one failure does not stop the remaining
                    // components or jobs.
                    componentList.forEach { offlineSetupComponent ->
                        try {
                            // The last argument is true only when the component's offlineSetupType
                            // is 1.
                            OfflineSyncingUtil.storeComponentOffline(
                                this.context,
                                jobInfo,
                                offlineSetupComponent,
                                offlineHelper,
                                offlineSetupComponent.offlineSetupType == 1,
                            )

                            // The entry is removed only after storing returns without throwing.
                            dbHelper.removeFromOfflineSetupTable(jobInfo, offlineSetupComponent)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message ?: "")

                            // Forms failing with a ZCException of type 5003 get status 3, and any
                            // other form failure removes the entry. Every non-form failure gets
                            // status 3. Example: a report that throws an IOException keeps its row
                            // with status 3, while a form that throws the same exception loses its
                            // row.
                            if (offlineSetupComponent.type == ZCComponentType.FORM) {
                                if (e is ZCException && e.type == 5003) {
                                    dbHelper.changeStatusOfOfflineSetupTable(
                                        jobInfo,
                                        offlineSetupComponent,
                                        3,
                                    )
                                } else {
                                    dbHelper.removeFromOfflineSetupTable(jobInfo, offlineSetupComponent)
                                }
                            } else {
                                dbHelper.changeStatusOfOfflineSetupTable(
                                    jobInfo,
                                    offlineSetupComponent,
                                    3,
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from fetching the job list land here, and the worker still continues to the
            // pending check below.
            Log.e(TAG, e.message ?: "")
        } finally {
            notificationManager.cancel(500)
        }

        // The worker returns retry while the check still finds an entry matching the constraints,
        // so WorkManager reschedules it until none remain.
        return if (dbHelper.isOfflineSetupIsPendingForAnyComponent(dbConstraints)) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val TAG = "Auto Sync Worker"
        internal const val EXECUTE_FOR_OLD_ENTRIES = "EXECUTE_FOR_OLD_ENTRIES"
        /**
         * On API 26+ channel "1008" is registered before the builder uses it. Below API 26 the
         * builder is given the same ID, which NotificationCompat ignores on those versions.
         */
        fun getNotification(context: Context): Notification {
            val notificationManager =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            val notificationBuilder: NotificationCompat.Builder

            val intentForOffline =
                DashboardOptionsActivity.getIntentForOffline(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(
                    "1008",
                    context.resources.getString(com.zoho.bookings.a.R.string.generalinfo_notification_channel_formofflinerecordsync),
                    importance,
                )
                notificationManager.createNotificationChannel(channel)
                notificationBuilder = NotificationCompat.Builder(
                    context,
                    "1008",
                )
            } else {
                notificationBuilder = NotificationCompat.Builder(
                    context,
                    "1008",
                )
            }
            // FLAG_IMMUTABLE is passed only from API 23, where the flag exists, and 0 is passed
            // below that.
            val reportIntent = PendingIntent.getActivity(
                context,
                2,
                intentForOffline,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
            notificationBuilder.apply {
                setAutoCancel(false)
                setTicker(
                    context.resources.getString(
                        com.zoho.bookings.a.R.string.offline_message_syncingstarted,
                    ),
                )
                setContentTitle(
                    context.resources.getString(com.zoho.bookings.a.R.string.offlinesetup_sync_message),
                )
                // With max 100, progress 0 and indeterminate set to true, an animated bar is shown
                // instead of a percentage.
                setProgress(100, 0, true)
                setSmallIcon(com.zoho.bookings.a.R.drawable.ic_creator_notification)
                setContentIntent(reportIntent)
                // Ongoing combined with autoCancel false keeps the notification visible until
                // doWork cancels ID 500.
                setOngoing(true)
            }

            notificationBuilder.build()
            return notificationBuilder.build()
        }
    }

    /**
     * Every callback is empty and isCancelled always returns false, so storing always runs to
     * completion without any progress reporting.
     */
    private class DefaultOfflineHelper : OfflineHelper {
        override fun setProgress(tableName: String, persentage: Long, setNewStartTim: Boolean) {
        }

        override fun initialDownloadStarted(
            tableName: String,
            percentage: Int,
            setNewStartTim: Boolean,
        ) {
        }

        override fun setFinished(tableName: String, showProgressBar: Boolean) {
        }

        override fun setErrorOccurred(
            tableName: String?,
            exception: java.lang.Exception?,
        ) {
        }

        override fun isCancelled(tableName: String): Boolean {
            return false
        }
    }
}

/*
 * Android service that downloads, or re-syncs, one Creator component at a time for offline use
 * while staying in the foreground with notification id 600. onStartCommand either reloads every
 * pending setup row from the records database or queues one application/component pair from its
 * extras. startOrAddToQueue runs the single in-process job on a worker thread and parks the rest
 * in pendingJobList. setJobFinished, posted back to the main thread, reports to bound clients,
 * starts the next queued job, updates notifications and stops the service once both job sets are
 * empty. Bound clients reach the job sets through BindingInterface to cancel jobs, register
 * callbacks and list jobs.
 */
package com.zoho.creator.a

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.OfflineHelper
import com.zoho.creator.ui.base.OfflineServiceClientCallback
import com.zoho.creator.ui.base.ZCBaseUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class OfflineComponentSyncingService : Service() {

    /**
     * True once startForeground has been called since the last stop, so each start command
     * promotes the service only once. stopIfRequired clears it, and showFinishNotification clears
     * and sets it again around its restart.
     */
    private var isForegroundCalled = false
    private lateinit var notificationManager : NotificationManager
    /**
     * Coroutines launched here resume on the main thread, so initializeFromDB touches the job sets
     * from the same thread as setJobFinished.
     */
    private val mainCoroutineScope = CoroutineScope(Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        val context = applicationContext
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Paired with the unbind call in onDestroy.
        OfflineComponentSyncingServiceApplicationBindingHelper.bindToOfflineService()
    }

    override fun onDestroy() {
        super.onDestroy()
        OfflineComponentSyncingServiceApplicationBindingHelper.unBindFromOfflineServices()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        val startAlreadyPending = intent.getBooleanExtra("EXECUTE_PENDING", false)
        val application: ZCApplication? = intent.getParcelableExtra("ZC_APPLICATION")
        val component: ZCComponent? = intent.getParcelableExtra("ZC_COMPONENT")
        val isReSync = intent.getBooleanExtra("IS_RE_SYNC" , false)
        // EXECUTE_PENDING goes foreground with the generic notification, which has no job, and
        // then reloads the stored queue. The extras for application and component are ignored on
        // this path.
        if (startAlreadyPending) {
            if (!isForegroundCalled) {
                startForeground(
                    600,
                    getNotification(applicationContext)
                )
                isForegroundCalled = true
            }
            initializeFromDB()
        } else if (application != null && component != null) {
            // The application must carry an owner and a link name; a null in either throws here.
            val appOwner = application.appOwner!!
            val appLinkName = application.appLinkName!!

            // Jobs count as duplicates when owner, app link name and component link name all
            // match, in either set. A duplicate request starts nothing, and stopIfRequired does
            // nothing while other jobs still exist.
            val preInProgressJob = getJob(appOwner, appLinkName, component.componentLinkName)
            if (preInProgressJob == null) {
                val jobInfo = JobInfo(application, component)
                jobInfo.isReSync = isReSync
                if (!isForegroundCalled) {
                    startForeground(
                        600,
                        getNotification(applicationContext, jobInfo, false)
                    )
                    isForegroundCalled = true
                    // Records which job the foreground notification is showing, so
                    // startOrAddToQueue does not rebind it.
                    bindedNotificationJobTag = jobInfo.notificationTag
                }
                // saveToTable writes the request to the offline setup table, which is how an
                // EXECUTE_PENDING start can find it again later.
                startOrAddToQueue(jobInfo, saveToTable = true, isUserTriggered = true)
            } else {
                //Already a job is pending/executing with the same value. So no need to do the same job again
                stopIfRequired()
            }
        } else {
            stopIfRequired()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    private val uiHelperInstance = BinderInterfaceImpl()
    private val binder = LocalOfflineBinder()
    /**
     * Empty while the foreground notification is the generic one, or while no job is bound to it.
     */
    private var bindedNotificationJobTag = ""


    inner class LocalOfflineBinder : Binder() {

        fun getService() : BindingInterface{

            return uiHelperInstance


        }

    }

    /**
     * Stored rows are read on the IO dispatcher. Each component then becomes a re-sync job that is
     * not saved again, since its row already exists, and is not marked user-triggered. Clients are
     * told the reload finished, and the service stops if nothing was loaded.
     */
    private fun initializeFromDB() {

        mainCoroutineScope.launch {
            val list = withContext(Dispatchers.IO) { loadJobList(this@OfflineComponentSyncingService) }
            list?.forEach {
                it.offlineComponentList?.forEach { component ->
                    val jobInfo = JobInfo(it, component)
                    jobInfo.isReSync = true
                    startOrAddToQueue(jobInfo, saveToTable = false, isUserTriggered = false)
                }
            }
            notifyInitializedFromDB()
            stopIfRequired()
        }
    }

    /**
     * Stops only when both sets are empty. Clearing the flag lets a later start command call
     * startForeground again.
     */
    private fun stopIfRequired() {
        if (pendingJobList.isEmpty() && inProcessJob.isEmpty()) {
            stopSelf()
            isForegroundCalled = false
        }
    }

    private fun startOrAddToQueue(jobInfo: JobInfo, saveToTable: Boolean, isUserTriggered: Boolean) {
        // The table stores the re-sync flag as 1 or 0.
        val isReSync = if (jobInfo.isReSync) 1 else 0
        if (saveToTable) {
            recordsDBHelper?.addToOfflineSetupTable(jobInfo.zcApp, jobInfo.zcComp, isReSync, isUserTriggered)
        }

        val inProcessSize = inProcessJob.size

        // inProcessJob holds at most one job. Every other job waits in pendingJobList in insertion
        // order until setJobFinished starts it.
        if (inProcessSize < 1) {
            inProcessJob.add(jobInfo)
            // After an EXECUTE_PENDING start the foreground notification is still generic, so the
            // first real job replaces it with its own.
            if (isForegroundCalled && bindedNotificationJobTag.isEmpty()) {
                val notification = getNotification(applicationContext, jobInfo, false)
                startForeground(600, notification)
                bindedNotificationJobTag = jobInfo.notificationTag
            }
            // The download runs off the main thread. runBlocking bridges this plain thread to the
            // suspend call.
            Thread {
                try {
                    if (ZCBaseUtil.isNetworkAvailable(applicationContext)) {
                        runBlocking {
                            executeJob(applicationContext, jobInfo)
                        }
                        // executeJob reports failures through offlineCallback instead of throwing,
                        // so the row is removed only when no exception was recorded; rows that
                        // failed stay in the table.
                        if (!jobInfo.isErrorOccurred) {
                            recordsDBHelper?.removeFromOfflineSetupTable(
                                jobInfo.zcApp,
                                jobInfo.zcComp
                            )
                        }
                    } else {
                        val error = applicationContext.getString(R.string.applicationlist_nonetworkconnection_error)
                        // Without a network, mException is still null. The catch below therefore
                        // takes its else branch, sets status 3 on the row and records this
                        // exception as the job's error.
                        throw ZCException(error, 1)
                    }
                    // The check and the auto-sync scheduling run under the service's monitor.
                    synchronized(this@OfflineComponentSyncingService) {
                        if (recordsDBHelper?.isOfflineComponentsAvailable(false) == true) {
                            OfflineSyncingUtil.scheduleAutoSyncIfEnabledByUser(applicationContext)
                        }
                    }
                } catch (ex: Exception) {
                    Log.e("Offline Sync Service", ex.message ?: "")
                    // A form job that had already recorded an error is handled by mode. A re-sync
                    // removes its row when the recorded error is a ZCException of type 5001 and
                    // otherwise sets status 3. A first download always removes its row. Every
                    // other failure sets status 3 and stores the thrown exception, so
                    // isErrorOccurred becomes true.
                    if (jobInfo.isErrorOccurred && jobInfo.zcComp.type == ZCComponentType.FORM) {
                        if(jobInfo.isReSync) {
                            jobInfo.mException?.let {
                                if (it is ZCException && it.type == 5001)
                                    recordsDBHelper?.removeFromOfflineSetupTable(jobInfo.zcApp, jobInfo.zcComp)
                                else
                                    recordsDBHelper?.changeStatusOfOfflineSetupTable(jobInfo.zcApp, jobInfo.zcComp, 3)

                            }
                        }
                        else {
                            recordsDBHelper?.removeFromOfflineSetupTable(jobInfo.zcApp, jobInfo.zcComp)
                        }
                    } else {
                        recordsDBHelper?.changeStatusOfOfflineSetupTable(
                            jobInfo.zcApp,
                            jobInfo.zcComp,
                            3
                        )
                        jobInfo.offlineCallback.setErrorOccurred(null, ex)
                    }
                }

                // Posting to the main thread keeps every change to the job sets and every client
                // notification on one thread.
                mainHandler.post {
                    setJobFinished(jobInfo)
                }
            }.start()
        } else {
            pendingJobList.add(jobInfo)
        }
    }

    /**
     * A cancelled job whose component did not end up stored offline is reported as cancelled and
     * counted as failed, so no finish notification is shown. Any other job is reported as
     * completed along with its recorded exception.
     */
    private fun setJobFinished(jobInfo: JobInfo) {
        inProcessJob.remove(jobInfo)
        val isFailed: Boolean
        if (jobInfo.isCancelled && !OfflineSyncingUtil.isComponentStoredInOffline(jobInfo.zcApp, jobInfo.zcComp)) {
            notifyJobCancelled(jobInfo)
            isFailed = true
        } else {
            notifyJobCompleted(jobInfo)
            isFailed = jobInfo.isErrorOccurred
        }

        if (pendingJobList.isNotEmpty()) {
            // The next job is started before it is removed from pendingJobList. inProcessJob was
            // just emptied, so it starts at once, and saveToTable is false because its row already
            // exists. The finish notification comes after this start so that it sees the new
            // in-process job.
            val nextToStart = pendingJobList.first()
            startOrAddToQueue(nextToStart, saveToTable = false, isUserTriggered = false)
            pendingJobList.remove(nextToStart)
            showFinishNotification(jobInfo, isFailed)
        } else {
            showFinishNotification(jobInfo, isFailed)
            stopIfRequired()
        }
    }

    /**
     * When another job is running, the foreground notification is detached and startForeground is
     * called again with that job's notification.
     */
    private fun showFinishNotification(jobInfo: JobInfo, isFailed: Boolean) {
        val inProgressJob = inProcessJob.firstOrNull()
        if (inProgressJob != null) {
            isForegroundCalled = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH)
            } else {
                stopForeground(false)
            }
            startForeground(
                600,
                getNotification(applicationContext, inProgressJob, false)
            )
            isForegroundCalled = true
        }

        if (!isFailed) {
            if (inProgressJob != null) {
                val tagId = jobInfo.notificationTag
                // Notifications are keyed by tag and id together. Each job's tag keeps its finish
                // notification apart from other jobs' and from the untagged foreground
                // notification, even though all use id 600.
                notificationManager.notify(tagId, 600, getNotification(applicationContext, jobInfo, true))
            } else {
                // The post defers the notify until after setJobFinished has returned, which
                // includes its stopIfRequired call.
                mainHandler.post {
                    val notificationUniqueTag = jobInfo.notificationTag
                    notificationManager.notify(
                        notificationUniqueTag,
                        600,
                        getNotification(applicationContext, jobInfo, true)
                    )
                }

            }
        }
    }

    /**
     * Searches pendingJobList first, then inProcessJob, and returns the first match; null
     * arguments match only null fields.
     */
    private fun getJob (appOwner : String?, appLinkName : String?, componentLinkName : String?) : JobInfo?{
        pendingJobList.forEach {
            if (it.zcApp.appOwner == appOwner &&
                it.zcApp.appLinkName == appLinkName &&
                it.zcComp.componentLinkName == componentLinkName) return it
        }

        inProcessJob.forEach {
            if (it.zcApp.appOwner == appOwner &&
                it.zcApp.appLinkName == appLinkName &&
                it.zcComp.componentLinkName == componentLinkName) return it
        }

        return null
    }





    /**
     * JobInfo defines no equals, so these sets compare by identity. Duplicate requests are kept
     * out by getJob, not by the sets.
     */
    private val pendingJobList = LinkedHashSet<JobInfo>()
    private val inProcessJob = LinkedHashSet<JobInfo>()


    /**
     * Everything one download needs: the target, the mode, the cancel flag and the error it
     * reports.
     */
    class JobInfo(val zcApp: ZCApplication, val zcComp: ZCComponent) {

        var isReSync = false
        // Latching flag: once true, later writes are ignored, so a cancel can't be undone.
        var isCancelled = false
            set(value) {
                if (!field) {
                    field = value
                }
            }

        // For example, owner "o", app "a" and component "c" give "o@sep@a@sep@c". This value
        // serves as the notification tag and, through hashCode, as the PendingIntent request code.
        val notificationTag = zcApp.appOwner + "@sep@" + zcApp.appLinkName + "@sep@" + zcComp.componentLinkName

        var mException: Exception? = null

        val isErrorOccurred: Boolean
            get() = mException != null

        // 3 for a re-sync and 2 for a first download. getSubLabelText picks its texts by this
        // value.
        val notificationType : Int
            get() = if(isReSync) 3 else 2


        // The download code reads cancellation through this callback, whatever table it names, and
        // stores its error into mException. Start, finish and progress events are ignored.
        val offlineCallback = object : OfflineHelper{
            override fun isCancelled(tableName: String): Boolean {
                return isCancelled
            }

            override fun setErrorOccurred(viewLinkName: String?, ex: Exception?) {
                mException = ex
            }

            override fun initialDownloadStarted(tableName: String, recordDownloaderId: Int, isReSync: Boolean) { }

            override fun setFinished(tableName: String, isCancelled: Boolean) { }

            override fun setProgress(tableName: String, progress: Long, isReSync: Boolean) { }
        }

    }

    /**
     * Weak references keep the service from holding clients alive. Cleared references are pruned
     * during each notify loop.
     */
    private val mClientCallbacks = LinkedHashSet<WeakReference<OfflineServiceClientCallback>>()


    /**
     * Read once when the service is constructed. When it is null, every table update in this class
     * is skipped.
     */
    private val recordsDBHelper = ZOHOCreator.recordDBHelper

    /**
     * The applications, each with its components, whose offline setup is still pending.
     */
    private fun loadJobList(context: Context): Collection<ZCApplication>? {
        return MobileUtil.initializeAndGetZCRecordsDBHelper(context)
            .getJobInfoListForOfflineSyncing(ZCRecordsDBHelper.OfflineSetupQueryConstraints())
    }

    /**
     * Downloads one component; its errors reach the job through the job's offline callback.
     */
    private suspend fun executeJob(context: Context, jobInfo: JobInfo) {
        OfflineSyncingUtil.storeComponentOffline(context, jobInfo.zcApp, jobInfo.zcComp, jobInfo.offlineCallback, false)
    }


    /**
     * Each callback is wrapped in its own try, so one that throws does not stop the rest from
     * being told.
     */
    private fun notifyInitializedFromDB() {
        val itr = mClientCallbacks.iterator()
        while (itr.hasNext()) {
            val callback = itr.next().get()
            if (callback == null) {
                itr.remove()
            } else {
                try {
                    callback.onInitializedFromDB()
                } catch (e: Exception) {
                    Log.e("Offline Sync Service", e.message ?: "")
                }
            }
        }
    }

    private fun notifyJobCancelled(jobInfo: JobInfo) {
        val itr = mClientCallbacks.iterator()
        while (itr.hasNext()) {
            val callback = itr.next().get()
            if (callback == null) {
                itr.remove()
            } else {
                try {
                    callback.onJobCancelled(jobInfo.zcApp, jobInfo.zcComp)
                } catch (e: Exception) {
                    Log.e("Offline Sync Service", e.message ?: "")
                }
            }
        }
    }

    private fun notifyJobCompleted(jobInfo: JobInfo) {
        val itr = mClientCallbacks.iterator()
        while (itr.hasNext()) {
            val callback = itr.next().get()
            if (callback == null) {
                itr.remove()
            } else {
                try {
                    callback.onJobFinished(jobInfo.zcApp, jobInfo.zcComp, jobInfo.mException)
                } catch (e: Exception) {
                    Log.e("Offline Sync Service", e.message ?: "")
                }
            }
        }
    }

    interface BindingInterface {


        fun stopJob(appOwnerName: String, appLinkName: String, compLinkName: String)
        fun registerCallback(callback: OfflineServiceClientCallback)
        fun unregisterCallback(callback: OfflineServiceClientCallback)
        fun getAllJobs(): List<ZCComponent>
    }

    private inner class BinderInterfaceImpl : BindingInterface {

        /**
         * Only sets the job's flag. A running download sees it through offlineCallback, and
         * setJobFinished reads it afterwards. A queued job stays queued but starts already
         * cancelled.
         */
        override fun stopJob(appOwnerName: String, appLinkName: String, compLinkName: String) {

            val job = getJob(appOwnerName , appLinkName , compLinkName)
            if (job != null) {
                job.isCancelled = true
            }
        }

        override fun registerCallback(callback: OfflineServiceClientCallback) {
            mClientCallbacks.add(WeakReference(callback))
        }

        override fun unregisterCallback(callback: OfflineServiceClientCallback) {
            // Removes the first reference whose referent equals the given callback.
            mClientCallbacks.find { it.get() == callback }?.let {
                mClientCallbacks.remove(it)
            }
        }

        /**
         * Copies pending components first, then the one in progress, into a new list.
         */
        override fun getAllJobs(): List<ZCComponent> {
            val pending = pendingJobList
            val inProgress = inProcessJob
            val list = ArrayList<ZCComponent>()
            pending.forEach {
                list.add(it.zcComp)
            }
            inProgress.forEach {
                list.add(it.zcComp)
            }
            return list
        }

    }

    companion object {
        /**
         * Builds the generic notification when jobInfo is null, an ongoing one while a job runs,
         * or a dismissible one when isFinished is true.
         */
        private fun getNotification(context: Context, jobInfo: JobInfo? = null, isFinished: Boolean = false): Notification {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // a report whose download finished opens from it, as kept offline; else the offline screen
            val isReportAvailable = isFinished && jobInfo != null && jobInfo.zcComp.isReportComponent
            val resultIntent = if (isReportAvailable) {
                Intent(context, ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java).getIntentClass(jobInfo!!.zcComp.type))
                    .putExtra("IS_FROM_FILES_DOWNLOADING_NOTIFICATION", true).putExtra("ZC_APPLICATION", jobInfo.zcApp).putExtra("ZC_COMPONENT", jobInfo.zcComp)
            } else {
                DashboardOptionsActivity.getIntentForOffline(context)
            }
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every call. Creating a channel with an existing id
                // adds no second channel.
                val notificationChannel = NotificationChannel(
                    "1008",
                    context.resources.getString(R.string.generalinfo_notification_channel_formofflinerecordsync),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(notificationChannel)
                NotificationCompat.Builder(context, "1008")
            } else
                NotificationCompat.Builder(context, "1008")

            // PendingIntent identity ignores extras. Each report gets its own request code so its
            // extras are not lost to another report's intent, while every other notification
            // shares request code 1.
            val requestCode = if (isReportAvailable) jobInfo!!.notificationTag.hashCode() else 1
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE
            else
                0
            val resultPendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    resultIntent,
                    flags
            )
            if (jobInfo != null && !jobInfo.isReSync) {
                builder.setTicker(context.resources.getString(R.string.photo_preview_message_downloading))
            } else {
                builder.setTicker(context.resources.getString(R.string.offline_message_syncingstarted))
            }
            // Finished notifications can be dismissed and open on tap. Running ones stay ongoing
            // and alert only on their first post, so later updates are silent.
            if (isFinished) {
                builder.setTicker(null)
                builder.setAutoCancel(true)
                builder.setOngoing(false)
            } else {
                builder.setOnlyAlertOnce(true)
                builder.setAutoCancel(false)
                builder.setOngoing(true)
            }
            if (jobInfo != null) {
                builder.setContentTitle(jobInfo.zcComp.componentName)
                val label = getSubLabelText(context, jobInfo.notificationType, jobInfo.zcComp, isFinished)
                builder.setContentText(label)

            } else {
                // With no job, the notification shows a generic title and an indeterminate
                // progress bar.
                builder.setContentTitle(context.resources.getString(R.string.offlinesetup_download_message_downloading))
                builder.setProgress(100, 0, true)

            }
            builder.setSmallIcon(R.drawable.ic_creator_notification)
            builder.setContentIntent(resultPendingIntent)
            builder.build()
            return builder.build()
        }

        /**
         * Type 2 uses download texts and type 3 uses sync texts, each with an in-progress and a
         * finished variant. A finished re-sync of a form, for example, gives the up-to-date form
         * text. The result is null for any other type, or for a component that is neither a report
         * nor a form. For types 2 and 3 the component must be non-null.
         */
        private fun getSubLabelText(context: Context, notificationType: Int, objComponent: ZCComponent?, isFinished: Boolean): String? {
            var labelText: String? = null
            when (notificationType) {
                2 -> if (isFinished) {
                    labelText = if (objComponent!!.isReportComponent) {
                        context.getString(R.string.offlinesetup_download_notification_available_report)
                    } else if (objComponent.type === ZCComponentType.FORM) {
                        context.getString(R.string.offlinesetup_download_notification_available_form)
                    } else {
                        null
                    }
                } else if (objComponent!!.isReportComponent) {
                    labelText = context.getString(R.string.offlinesetup_download_notification_report)
                } else if (objComponent.type === ZCComponentType.FORM) {
                    labelText = context.getString(R.string.offlinesetup_download_notification_form)
                }
                3 -> if (isFinished) {
                    if (objComponent!!.isReportComponent) {
                        labelText = context.getString(R.string.offlinesetup_sync_notification_uptodate_report)
                    } else if (objComponent.type === ZCComponentType.FORM) {
                        labelText = context.getString(R.string.offlinesetup_sync_notification_uptodate_form)
                    }
                } else if (objComponent!!.isReportComponent) {
                    labelText = context.getString(R.string.offlinesetup_sync_notification_syncing_report)
                } else if (objComponent.type === ZCComponentType.FORM) {
                    labelText = context.getString(R.string.offlinesetup_sync_notification_syncing_form)
                }
            }
            return labelText
        }

    }

}

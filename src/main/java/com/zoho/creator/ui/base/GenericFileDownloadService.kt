/*
 * Mirrors every PRDownloader request as a system notification while downloads run. Each start
 * command makes sure a DownloadCheckThread is polling. Once a second that thread copies the
 * downloader's request list into downloadNotificationMap, posts progress, completion or failure
 * for each entry, and finalises entries that have left the list. All notifications share one id
 * and are told apart by the download id used as tag. When no requests remain the thread ends and
 * calls stopSelf, and a later start command launches a fresh thread.
 */
package com.zoho.creator.ui.base

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.downloader.PRDownloader
import com.downloader.Status
import com.downloader.request.DownloadRequest
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class GenericFileDownloadService : Service() {

    /**
     * Holds at most one polling thread at a time; downloadFileCheck replaces it once it has
     * stopped or finished.
     */
    private var downloadThread: DownloadCheckThread? = null
    private var notificationManager: NotificationManager? = null
    /**
     * Keyed by the download id as a string, holding the last request seen for it; the polling
     * thread locks this map for each pass.
     */
    private val downloadNotificationMap: MutableMap<String, DownloadRequest> = ConcurrentHashMap()

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        downloadFileCheck()
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // not read, so a restart only resumes polling.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported, so any bind to this service fails with this exception.
        throw RuntimeException("Bind is not allowed")
    }

    @Synchronized
    private fun downloadFileCheck() {
        // Starts a new thread only when none is running; a finished or stopping thread is replaced
        // by a new instance, since Thread.start may be called once per instance.
        if (downloadThread == null || downloadThread?.stopThread == true || downloadThread?.isAlive == false) {
            downloadThread = DownloadCheckThread()
            downloadThread?.start()
        }
    }

    fun showNotification(downloadId : String, request: DownloadRequest?) {
        // Called on every update; the channel is only created the first time because
        // createNotificationChannel checks whether it exists.
        createNotificationChannel(applicationContext, notificationManager!!)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, Notification_Channel_Id)
        builder.setContentTitle(request?.fileName)
        builder.setSmallIcon(R.drawable.downloading_icon_with_animation)
        builder.setOnlyAlertOnce(true)
        // A missing or cancelled request removes the notification for its tag and returns before
        // anything is posted.
        if(request == null || request.status == Status.CANCELLED) {
            notificationManager?.cancel(downloadId, NOTIFICATION_ID)
            return
        } else if (request.status == Status.ERROR) {
            builder.setAutoCancel(true)

            builder.setSmallIcon(ZCBaseDelegate.getHelper(UIProjectHelper::class.java).getIconResourceForFileDownloadNotification())

            builder.setContentText(
                resources.getString(R.string.ui_label_download_failed))

        } else if (request.status == Status.COMPLETED) {
            builder.setAutoCancel(true)

            builder.setSmallIcon(ZCBaseDelegate.getHelper(UIProjectHelper::class.java).getIconResourceForFileDownloadNotification())

            builder.setContentText(
                resources.getString(R.string.ui_label_download_completed))
            // Tapping the finished notification opens the downloaded file through the intent built
            // by getOpenFileIntent.
            builder.setContentIntent(getOpenFileIntent(applicationContext, request!!))
        } else {
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            // Progress is a percentage, e.g. 512 of 2048 bytes gives 512 * 100 / 2048 = 25; when
            // the total is not known yet the bar is shown as indeterminate.
            if (request.totalBytes > 0) {
                builder.setProgress(100, (request.downloadedBytes * 100 / request.totalBytes).toInt(), false)
                builder.setSubText(getSubTextForNotification(request))
            } else {
                builder.setProgress(100, 0, true)
            }
        }
        val notification: Notification = builder.build()
        notificationManager?.notify(downloadId, NOTIFICATION_ID, notification)
    }

    private inner class DownloadCheckThread : Thread() {
        var stopThread = false
        override fun run() {
            stopThread = false
            while (!stopThread) {
                synchronized(downloadNotificationMap) {
                    val setOfDownloadModel: Iterable<DownloadRequest> =
                        PRDownloader.getAllDownloadRequest()

                    // Starts with every id tracked so far and removes each one still reported,
                    // leaving the ids that have disappeared; with {1, 2} tracked and {2, 3}
                    // reported, id 1 is finalised while 2 is updated and 3 added.
                    val innerSet: MutableSet<String> = HashSet(downloadNotificationMap.keys)
                    for (model in setOfDownloadModel) {
                        downloadNotificationMap[model.downloadId.toString()] = model
                        innerSet.remove(model.downloadId.toString())
                    }
                    for (previousKey in innerSet) {
                        val request = downloadNotificationMap.remove(previousKey)
                        // Unfinished requests that vanished are marked CANCELLED so
                        // showNotification clears their notification, while completed or failed
                        // ones keep their final notification.
                        if(request != null && (request.status != Status.COMPLETED && request.status != Status.ERROR)) {
                            request.status = Status.CANCELLED
                        }
                        showNotification(previousKey, request)
                    }
                    // return@synchronized leaves only the locked block; the loop test then sees
                    // stopThread and ends, which leads to stopSelf.
                    if (downloadNotificationMap.isEmpty()) {
                        stopThread = true
                        return@synchronized
                    }
                    for ((key, value) in downloadNotificationMap) { // downloadId, downloadModel
                        showNotification(key, value)
                    }
                    // Polls the downloader once per second.
                    sleep(1000)
                }
            }
            stopSelf()
        }
    }

    companion object {

        /**
         * One notification id is shared by all downloads; each notification is identified by its
         * download id tag together with this id.
         */
        private const val Notification_Channel_Id = "1008"
        private const val NOTIFICATION_ID = 1002

        /**
         * Builds the "downloaded / total" subtext: a value below 1024 is printed as is with "KB",
         * and a larger one is divided by 1024 with "MB", e.g. 2048 gives "2MB".
         */
        private fun getSubTextForNotification(request: DownloadRequest) : String {
            val downloadedBytes :String = if(request.downloadedBytes < 1024) request.downloadedBytes.toString() + "KB" else (request.downloadedBytes/1024).toString() + "MB"
            val totalBytes :String = if(request.totalBytes < 1024) request.totalBytes.toString() + "KB" else (request.totalBytes/1024).toString() + "MB"
            return "$downloadedBytes / $totalBytes"
        }

        /**
         * On API 26 and above, creates the downloads channel only if it does not exist yet; below
         * that no channel is needed.
         */
        fun createNotificationChannel(
            context: Context,
            notificationManager: NotificationManager
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(Notification_Channel_Id) == null) {
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val notificationChannel =
                        NotificationChannel(Notification_Channel_Id, context.resources.getString(R.string.ui_label_downloads), importance)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }

        /**
         * Builds a one-shot PendingIntent that views the downloaded file in its directory, with a
         * MIME type taken from the file's extension.
         */
        private fun getOpenFileIntent(context: Context, request: DownloadRequest) : PendingIntent {
            val fileName = request.fileName
            val intent: Intent = Intent(Intent.ACTION_VIEW)
            val file = File(request.dirPath, fileName)
            var extension = ""
            if(fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf(".") + 1)
            }
            if(extension.isEmpty()) {
                intent.setType("*/*")
            } else {
                val mimeTypeMap = MimeTypeMap.getSingleton()
                intent.setType(mimeTypeMap.getMimeTypeFromExtension(extension))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // From API 24 on, the file is shared as a FileProvider content URI under the
                // authority package name plus ".provider", with a read grant for the viewing app.
                val contentUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                // setData clears a type set earlier, so the type is passed again together with the
                // URI.
                intent.setDataAndType(contentUri, intent.type)
            } else {
                intent.setDataAndType(Uri.fromFile(file), intent.type)
            }

            // The intent fires only once, and from API 23 on it is also marked immutable.
            val immutableFlag = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT

            return PendingIntent.getActivity(context, 0, intent, immutableFlag)
        }
    }
}

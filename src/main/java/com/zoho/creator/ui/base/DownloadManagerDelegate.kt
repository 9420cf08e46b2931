/*
 * Starts file downloads into the public Downloads directory and returns an id for each one.
 * Callers get the shared instance from getInstance and call a downloadFile overload. Each overload
 * builds a Request holding a title, file name, description and headers, then passes it to
 * downloadFile(urlString, request). That method sends hosts that CustomSocketFactory reports as
 * having an untrusted SSL certificate to PRDownloader and starts GenericFileDownloadService; all
 * other hosts go to the system DownloadManager. The returned id comes from whichever downloader
 * took the request.
 */
package com.zoho.creator.ui.base

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import com.downloader.PRDownloader
import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator

class DownloadManagerDelegate(private val context: Context) {
    private val downloadManager: DownloadManager

    init {
        this.downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * The URL string and any extra headers both come from the URLPair.
     */
    fun downloadFile(urlPair: URLPair, fileName: String, authorization: String?): Long {
        return downloadFile(urlPair.toURLString(), fileName, authorization, urlPair.headers)
    }

    /**
     * The three app headers are added only when authorization is non-null. Caller headers are
     * copied afterwards, so a caller header with the same key, such as Authorization, replaces the
     * value set here.
     */
    fun downloadFile(urlString: String, fileName: String, authorization: String?, headers: Map<String, String>?): Long {
        // The file name serves as both the notification title and the saved file name.
        val request = Request(fileName, fileName)
        request.description = context.resources.getString(R.string.ui_label_appname)
        if (authorization != null) {
            request.headers["Authorization"] = authorization
            request.headers["zc_device_info"] = ZOHOCreator.zcDeviceInfo
            request.headers["AGENT-TYPE"] = ZOHOCreator.buildConfiguration.agentType
        }
        if (headers != null) {
            for ((key, value) in headers) {
                request.headers.put(key, value)
            }
        }
        return downloadFile(urlString, request)
    }

    fun downloadFile(urlString: String, fileName: String): Long {
        val request = Request(fileName, fileName)
        request.description = context.resources.getString(R.string.ui_label_appname)
        return downloadFile(urlString, request)
    }

    /**
     * The downloader is chosen by the URL's host alone.
     */
    fun downloadFile(urlString: String, request: Request): Long {
        val uri = Uri.parse(urlString)
        return if (CustomSocketFactory.isDomainHaveUnTrustedSSLCertificate(uri.host!!)) {
            downloadUsingCustomDownloader(urlString, request)
        } else {
            downloadUsingDefaultDownloadManager(uri, request)
        }
    }

    private fun downloadUsingDefaultDownloadManager(uri: Uri, request: Request): Long {
        val downloadRequest = DownloadManager.Request(uri)
        // Every collected header, including authorization, is sent with the system request.
        for ((key, value) in request.headers) {
            downloadRequest.addRequestHeader(key, value)
        }
        downloadRequest.setTitle(request.title)
        downloadRequest.setDescription(request.description)
        downloadRequest.allowScanningByMediaScanner()
        // The notification stays visible after completion, and the file is saved under the
        // request's file name in the public Downloads directory.
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, request.fileName)
        return downloadManager.enqueue(downloadRequest)
    }

    private fun downloadUsingCustomDownloader(url: String, request: Request): Long {
        val downloadRequestBuilder = PRDownloader.download(
            url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,
            request.fileName
        )
        downloadRequestBuilder.setUserAgent(ZOHOCreator.userAgentString)
        for ((key, value) in request.headers) {
            downloadRequestBuilder.setHeader(key, value)
        }
        // start(null) passes no listener. The int id PRDownloader returns is widened to Long so
        // that both paths share a return type.
        val id = downloadRequestBuilder.build()
            .start(null)
        // The service is started for every download handled by PRDownloader.
        startDownloadNotificationService()
        return id.toLong()
    }

    private fun startDownloadNotificationService() {
        val intantService = Intent(context, GenericFileDownloadService::class.java)
        context.startService(intantService)
    }

    /**
     * Headers start empty, and the downloadFile overloads fill them before the request reaches a
     * downloader.
     */
    class Request(val title: String, val fileName: String) {
        val headers: HashMap<String, String>
        var description: String? = null

        init {
            this.headers = HashMap()
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var singleton: DownloadManagerDelegate? = null

        /**
         * Synchronization ensures that concurrent first calls create only one instance. Only the
         * application context is stored, so the static field never holds an Activity; this is why
         * the leak warning is suppressed.
         */
        fun getInstance(context: Context): DownloadManagerDelegate {
            synchronized(this) {
                if (singleton == null) {
                    singleton = DownloadManagerDelegate(context.applicationContext)
                }
                return singleton!!
            }
        }
    }
}

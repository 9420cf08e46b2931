/*
 * Loads one image off the UI thread for a FileDownloadDataHolder and reports its lifecycle to a
 * UICallback. onPreExecute signals the start, doInBackground reads either the offline-entry file
 * or the report download path, and onPostExecute or onCancelled reports the outcome.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log
import com.zoho.creator.ui.base.ImageDownloadUtil.FileDownloadDataHolder
import com.zoho.creator.ui.base.ImageDownloadUtil.UICallback

class ImageDownloaderAsyncTask : AsyncTask<String, Any, Bitmap>, ImageDownloadUtil.AsyncTaskInterface {

    private var context: Context
    private var fileDownloadDataHolder: FileDownloadDataHolder
    private var size: String
    private var uiCallback: UICallback
    private var isOfflineEntriesFlow: Boolean = false

    constructor(context: Context, fileDownloadDataHolder: FileDownloadDataHolder, size: String, isOfflineEntriesFlow: Boolean, uiCallback: UICallback) {
        // Keeps the application context so the background task holds no activity.
        this.context = context.applicationContext
        this.fileDownloadDataHolder = fileDownloadDataHolder
        this.size = size
        this.uiCallback = uiCallback
        this.isOfflineEntriesFlow = isOfflineEntriesFlow
    }


    override fun onPreExecute() {
        super.onPreExecute()
        uiCallback.onLoadingStarted()
    }

    /**
     * The holder's urlString must be non-empty even in the offline flow, which reads recordValue
     * instead. Any exception from either path is logged and yields null.
     */
    override fun doInBackground(vararg params: String?): Bitmap? {
        if (isCancelled) {
            return null
        }
        if (null == (fileDownloadDataHolder.urlString) || fileDownloadDataHolder.urlString!!.isEmpty()) {
            return null
        }
        try {
            return if (isOfflineEntriesFlow) {
                ImageDownloadUtil.getBitmapForOfflineEntriesSync(
                    fileDownloadDataHolder.recordValue
                )
            } else {
                ImageDownloadUtil.downloadFileForReportSync(
                    context, fileDownloadDataHolder, fileDownloadDataHolder.urlString!!, size
                )
            }
        } catch (e: Exception) {
            Log.e("Image Download Task", e.message ?: "")
        }
        return null
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)
        // A cancelled task reports onCancelled and never onLoadingFinished.
        if (isCancelled) {
            uiCallback.onCancelled()
            return
        }
        uiCallback.onLoadingFinished(this, bitmap)
    }

    override fun onCancelled() {
        super.onCancelled()
        uiCallback.onCancelled()
    }

    override fun getData(): String? {
        return fileDownloadDataHolder.urlString;
    }

}

/*
 * Implements only the token callbacks, and fetch start does nothing. On completion the file name
 * is worked out and the download is queued through DownloadManagerDelegate with the token as
 * given, null included. A downloading toast follows only when openAfterDownload is set.
 */
package com.zoho.creator.ui.base

import android.app.Activity
import android.widget.Toast
import com.zoho.creator.framework.utils.URLPair

/**
 * Downloads a platform file into Downloads once the access token is known (AccessTokenFetchTask);
 * with openAfterDownload the download's notification opens it.
 */
abstract class DownloadAccessTokenCallback(
    private val urlPair: URLPair,
    private val activity: Activity,
    private val openAfterDownload: Boolean
) : AccessTokenFetchTask.AccessTokenFetchCallback {

    override fun onTokenFetchStart() {
    }

    override fun onTokenFetchCompleted(token: String?) {
        // The name comes from the URL's file path parameter when there is one, else from the last
        // path segment without its query: .../files/report.pdf?x=1 gives report.pdf.
        val fileName = ZCBaseUtilKt.getFileNameFromCreatorUrl(urlPair.toURLString(), true)
            ?: urlPair.url.substringAfterLast('/').substringBefore('?')
        DownloadManagerDelegate.getInstance(activity).downloadFile(urlPair, fileName, token)
        if (openAfterDownload) {
            ZCToast.makeText(activity, activity.getString(R.string.photo_preview_message_downloading) + "...", Toast.LENGTH_SHORT).show()
        }
    }
}

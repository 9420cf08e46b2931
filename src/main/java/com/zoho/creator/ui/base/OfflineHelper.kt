/*
 * Receives per-component reports on offline downloads, keyed by compID: start, progress, finish
 * and errors. It also answers whether a component's download is cancelled.
 */
package com.zoho.creator.ui.base

interface OfflineHelper {

    fun setFinished(compID: String, hasDataError: Boolean)

    /**
     * Unlike the other methods, compID may be null here.
     */
    fun setErrorOccurred(compID: String?, e: Exception?)

    fun setProgress(compID: String, offscreenRowCount: Long, yetToEvaluate: Boolean)

    fun initialDownloadStarted(
        compID: String,
        completedDownloadsCount: Int,
        noViewsChanged: Boolean
    )

    fun isCancelled(compID: String): Boolean

    companion object

}

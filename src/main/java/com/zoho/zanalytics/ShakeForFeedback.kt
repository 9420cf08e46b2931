/*
 * Points the shared DiagnosticsLogCollector.logFile at a local file. A file path is used as it
 * stands, and other URIs are first copied into the app cache.
 */
package com.zoho.zanalytics

import android.content.ContentResolver
import android.net.Uri
import app.feedback.DiagnosticsLogCollector
import zennonix.Zennonix
import java.io.File

/**
 * Settings of the feedback that shaking the device (or the app) sends.
 */
object ShakeForFeedback {

    /**
     * The file whose lines go with feedback as its logs. A content URI is copied to the cache
     * first; null or an unreadable URI leaves the logs as they were.
     */
    @JvmStatic
    fun setAcceptableFileForLogs(uri: Uri?) {
        // A null URI leaves the current log file unchanged.
        uri ?: return
        // A URI with no scheme or with the file scheme is used in place, without copying; a null
        // path changes nothing.
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            DiagnosticsLogCollector.logFile = File(uri.path ?: return)
            return
        }
        // The cache name is fixed, so each new content URI overwrites the previous copy.
        val copy = File(Zennonix.context.cacheDir, "zanalytics_feedback_logs.txt")
        // runCatching also turns a resolver exception into null, which keeps the old log file.
        val input = runCatching { Zennonix.context.contentResolver.openInputStream(uri) }.getOrNull() ?: return
        // use closes both streams; if copying throws, the exception leaves the method and logFile
        // keeps its old value.
        input.use { stream -> copy.outputStream().use { stream.copyTo(it) } }
        DiagnosticsLogCollector.logFile = copy
    }
}

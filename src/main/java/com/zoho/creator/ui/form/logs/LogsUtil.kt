/*
 * Appends each message's text to the file unchanged; no newline or separator is added between
 * messages.
 */
package com.zoho.creator.ui.form.logs

import java.io.File

/**
 * Keeps the form screen's log: each message is appended to the log file.
 */
class LogsUtil(private val logFile: File) {

    fun writeLogMessage(logMessage: LogMessage) {
        logFile.appendText(logMessage.message)
    }
}

/*
 * Process-wide store of the diagnostics and log text that feedback reports can attach. Each getter
 * builds a fresh DiagnosticEntry list while holding its own lock, so callers iterate a copy, and
 * the two has checks report whether either source holds any data.
 */
package app.feedback

import app.model.DiagnosticEntry
import java.io.File

object DiagnosticsLogCollector {

    /**
     * When set, logs reads lines from this file and the in-memory list is ignored.
     */
    internal var logFile: File? = null
    private val logLock = Object()

    private val diagnosticLock = Object()

    private val logJsonArray = ArrayList<String>()
    private val diagnosticInfoMap = HashMap<String, ArrayList<String>>()

    val diagnostics: ArrayList<DiagnosticEntry>
        get() {
            val diagnostics = ArrayList<DiagnosticEntry>()

            synchronized(diagnosticLock) {
                // Each map key becomes a header entry followed by its lines as plain entries, and
                // key order follows HashMap iteration, not insertion.
                for (entry in diagnosticInfoMap.entries) {
                    diagnostics.add(DiagnosticEntry(entry.key, true))

                    for (log in entry.value) {
                        diagnostics.add(DiagnosticEntry(log, false))
                    }
                }
            }

            return diagnostics
        }

    val logs: ArrayList<DiagnosticEntry>
        get() {
            val bugReportLogs = ArrayList<DiagnosticEntry>()

            synchronized(logLock) {
                val logFile = logFile

                if (logFile != null) {
                    // Reads the whole file again on every access, one entry per line.
                    logFile.forEachLine {
                        bugReportLogs.add(DiagnosticEntry(it, false))
                    }
                } else {
                    for (json in logJsonArray) {
                        bugReportLogs.add(DiagnosticEntry(json, false))
                    }
                }
            }

            return bugReportLogs
        }

    fun hasDiagnostics(): Boolean {
        return diagnosticInfoMap.isNotEmpty()
    }

    fun hasLogs(): Boolean {
        return logJsonArray.isNotEmpty() || logFile != null
    }
}

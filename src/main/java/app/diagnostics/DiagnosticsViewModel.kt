/*
 * Holds which list the diagnostics screen shows, chosen by loadItems; as a ViewModel it keeps that
 * choice across configuration changes.
 */
package app.diagnostics

import androidx.lifecycle.ViewModel
import app.feedback.DiagnosticsLogCollector
import app.model.DiagnosticEntry

/**
 * The lines of the diagnostics screen: the collected logs, or the diagnostics with their section
 * headers.
 */
class DiagnosticsViewModel : ViewModel() {

    /**
     * Empty until loadItems runs, so calling getItems first gives no lines.
     */
    private var items: List<DiagnosticEntry> = emptyList()

    fun loadItems(isLogs: Boolean) {
        items = if (isLogs) DiagnosticsLogCollector.logs else DiagnosticsLogCollector.diagnostics
    }

    fun getItems(): List<DiagnosticEntry> = items
}

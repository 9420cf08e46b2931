package app.model

/**
 * One line of the diagnostics or logs shown with feedback; a header starts a section.
 */
data class DiagnosticEntry(val text: String, val isHeader: Boolean)

/*
 * Enumerates the kinds of report UI action as ReportUIActionType values, from blueprint
 * transitions to file previews.
 */
package com.zoho.creator.ui.report.base.model

enum class ReportUIAction : ReportUIActionType {
    BLUEPRINT_TRANSITION,
    VIEW_AGGREGATE_SUMMARY,
    LOAD_IMAGE,
    LOAD_URL,
    OPEN_SUBFORM_SUMMARY,
    OPEN_AR_FIELD_VIEWER,
    OPEN_SUMMARY_PREVIEW,
    OPEN_FILE_PREVIEW
}

package com.zoho.creator.ui.report.base.model

/**
 * A kind of UI action a report can raise; report types add their own kinds beside ReportUIAction.
 */
interface ReportUIActionType

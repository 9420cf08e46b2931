package com.zoho.creator.ui.report.base.interfaces

/**
 * Supplies the activity class and the fragment of pivot reports.
 */
interface PivotReportInterface : ReportBaseInterface

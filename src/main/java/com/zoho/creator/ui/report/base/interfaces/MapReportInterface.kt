package com.zoho.creator.ui.report.base.interfaces

/**
 * Supplies the activity class and the fragment of map reports.
 */
interface MapReportInterface : ReportBaseInterface

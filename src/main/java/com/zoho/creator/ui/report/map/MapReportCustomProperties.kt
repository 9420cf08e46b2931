/*
 * Map report custom properties that add nothing and keep no reference to the context.
 */
package com.zoho.creator.ui.report.map

import android.content.Context

import com.zoho.creator.ui.report.base.ReportCustomProperties

class MapReportCustomProperties(context: Context) : ReportCustomProperties() {
}

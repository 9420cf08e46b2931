/*
 * Binds the report container helper contract to map report custom properties and adds no members.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper

interface MapReportFragmentContainerUIBuilderHelper : ReportFragmentContainerUIBuilderHelper<MapReportCustomProperties> {
}

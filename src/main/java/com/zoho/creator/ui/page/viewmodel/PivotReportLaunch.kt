package com.zoho.creator.ui.page.viewmodel

import com.zoho.creator.ui.page.model.PivotElementData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches return immediately without waiting; an empty list starts nothing, and a failure in one
 * launch is left to the scope's own handling.
 */
internal fun HTMLPageViewModel.launchPivotReports(scope: CoroutineScope, pivotReportElements: ArrayList<PivotElementData>) {
    // Each pivot report is fetched in its own coroutine
    for (element in pivotReportElements) {
        scope.launch { fetchAndHandlePivotReportURL(element) }
    }
}

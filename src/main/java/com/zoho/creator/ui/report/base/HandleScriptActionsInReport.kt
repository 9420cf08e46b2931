/*
 * When invoked as a no-argument function, copies the view model's application, component and, for
 * a ZCReport, the current report into ZOHOCreator's global current-context fields.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel


internal class HandleScriptActionsInReport(private val viewModel: ReportBaseViewModel<*>) : Function0<Unit> {
    override fun invoke() {
        ZOHOCreator.currentApplication = viewModel.zcApp
        ZOHOCreator.currentComponent = viewModel.zcComponent
        val zcBaseReport: ZCBaseReport? = viewModel.reportFromLiveData
        // Other ZCBaseReport subclasses leave currentView holding its previous value.
        if (zcBaseReport is ZCReport) {
            ZOHOCreator.currentView = zcBaseReport
        }
    }
}

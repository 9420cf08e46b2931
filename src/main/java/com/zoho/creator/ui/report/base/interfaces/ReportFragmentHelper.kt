/*
 * Declares callbacks for running report actions; only single-action execution must be implemented,
 * while the navigation-menu and bulk-action hooks default to null or to doing nothing.
 */
package com.zoho.creator.ui.report.base.interfaces

import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecordAction

interface ReportFragmentHelper {
    fun onClickForActionExecution(action: ZCAction)
    fun getCustomNavigationMenuAction(): ZCRecordAction?=null
    fun getBulkActionIfBulkAction(): ZCAction?=null
    fun onClickForBulkActionExecutionAfterSelection(zcAction:ZCAction){}

}

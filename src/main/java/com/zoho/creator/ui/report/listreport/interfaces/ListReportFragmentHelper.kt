/*
 * Extends the shared report fragment helper for list reports; its navigation menu action override
 * only returns the inherited default.
 */
package com.zoho.creator.ui.report.listreport.interfaces

import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

interface ListReportFragmentHelper : ReportFragmentHelper {

    override fun getCustomNavigationMenuAction(): ZCRecordAction? {
        return super.getCustomNavigationMenuAction()
    }
}

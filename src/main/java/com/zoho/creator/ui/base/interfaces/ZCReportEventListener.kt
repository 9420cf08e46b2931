/*
 * Report counterpart of the component listener: the loaded and data-change callbacks must be
 * implemented, while onReportLoadFailed has an empty default for listeners that ignore failures.
 */
package com.zoho.creator.ui.base.interfaces

import android.content.Context
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCBaseReport

interface ZCReportEventListener {
    fun onReportLoaded(context: Context, component: ZCComponent, isOnlyViewMode: Boolean)
    fun onReportLoadFailed(context: Context, zcException: ZCException, isOnlyViewMode: Boolean) {
        //This method should override by only failed listener objects
    }

    fun onReportDataChangeActionPerformed(context: Context, zcReport: ZCBaseReport)
}

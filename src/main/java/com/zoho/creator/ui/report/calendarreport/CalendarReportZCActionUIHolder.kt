/*
 * Action result holder for calendar reports. It adds refreshedRecords, which starts null and can
 * only be assigned inside this class, so other code can only read it.
 */
package com.zoho.creator.ui.report.calendarreport

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder

class CalendarReportZCActionUIHolder(action: ZCAction, recordIds: List<String>, actionResult: ZCActionResult?) : ZCActionUIHolder(action, recordIds, actionResult) {

    var refreshedRecords: List<ZCRecord>? = null
        private set

}

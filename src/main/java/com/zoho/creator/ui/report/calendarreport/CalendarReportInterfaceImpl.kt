/*
 * Wires the calendar report into the shared report framework. It returns a new
 * CalendarReportFragment for any component type and fetches records through CalendarReportUtils
 * using the activity from ZCBaseUtil. Screens open in ReportActivity, and reloadComponent always
 * returns false without touching the activity.
 */
package com.zoho.creator.ui.report.calendarreport

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.ReportActivity
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface

class CalendarReportInterfaceImpl: CalendarReportInterface {
    /**
     * The type argument is not consulted, and each call creates a separate fragment instance.
     */
    override fun getFragment(type: ZCComponentType): ReportBaseFragment<*> {
        return CalendarReportFragment()
    }

    override fun getRecords(zcReport: ZCReport): List<ZCRecord> {
        return CalendarReportUtils.getCalendarReportRecords(zcReport, ZCBaseUtil.getActivity())
    }

    override fun getIntentClass(): Class<*> {
        return ReportActivity::class.java
    }

    override fun reloadComponent(activity: AppCompatActivity): Boolean {
        return false
    }

}

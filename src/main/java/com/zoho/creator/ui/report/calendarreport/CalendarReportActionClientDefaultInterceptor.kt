/*
 * Report action interceptor that never handles an action itself, because both handleAction
 * overloads return false. For record-summary actions only, it copies the calendar event id and the
 * list start index from the hosting activity's intent into the outgoing intent.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.report.base.actions.ReportActionClientInterceptor

class CalendarReportActionClientDefaultInterceptor(private val activity : AppCompatActivity) : ReportActionClientInterceptor {

    override fun handleAction(action: ZCAction): Boolean {
        return false
    }

    override fun customizeIntentDataForAction(intent: Intent, action: ZCAction) {
        if (action.type == ZCActionType.RECORD_SUMMARY) {
            // Missing extras fall back to -1 for the event id and 0 for the index and are
            // forwarded anyway, so the summary intent always carries both keys.
            val calendarEventId = activity.intent.getLongExtra("CALENDAR_EVENT_ID", -1L);
            intent.putExtra("CALENDAR_EVENT_ID", calendarEventId)

            val fromIndexInRecordsList = activity.intent.getIntExtra("FROM_INDEX_IN_RECORDSLIST", 0)
            intent.putExtra("FROM_INDEX_IN_RECORDSLIST", fromIndexInRecordsList)
        }
    }

    override fun handleAction(action: ZCAction, records: List<ZCRecord>): Boolean {
        return false
    }
}

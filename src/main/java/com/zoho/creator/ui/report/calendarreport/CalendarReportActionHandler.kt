/*
 * Routes the two calendar-specific UI actions to their own launchers and passes every other action
 * type to the base ReportActionHandler. SHOW_EVENTS_LIST opens CalendarEventsListActivity for a
 * chosen date. ADD_RECORD_ON_SELECTED_DATE opens the form module with start date, end date and
 * group values filled in. Both launchers copy the HTML-view and popup extras from the current
 * activity's intent so the new screen opens in the same mode.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Intent
import android.text.format.DateFormat
import android.util.Log

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.ReportUIActionType
import com.zoho.creator.ui.report.base.model.UIActionInfo
import com.zoho.creator.ui.report.calendarreport.model.AddEventActionInfo
import com.zoho.creator.ui.report.calendarreport.model.CalendarReportUIAction
import com.zoho.creator.ui.report.calendarreport.model.ShowEventsListActionInfo

import java.text.SimpleDateFormat
import java.util.Locale

class CalendarReportActionHandler(
    activity: ZCBaseActivity,
    fragment: ZCFragment?,
    component: ZCComponent?,
    report: ZCReport,
    clientUIHelper: ReportActionClientUIHelper
) : ReportActionHandler(activity, fragment, component, report, clientUIHelper) {

    override fun executeAction(action: ReportUIActionType, actionInfo: UIActionInfo) {
        // A calendar action whose info has the wrong type only logs a warning and launches
        // nothing. Calendar actions other than these two do nothing at all.
        if (action is CalendarReportUIAction) {
            when (action) {

                CalendarReportUIAction.ADD_RECORD_ON_SELECTED_DATE -> {
                    if (actionInfo is AddEventActionInfo) {
                        executeAddRecordAction(actionInfo)
                    } else {
                        Log.w(TAG,"AddEventActionInfo data missing")
                    }
                }

                CalendarReportUIAction.SHOW_EVENTS_LIST -> {
                    if (actionInfo is ShowEventsListActionInfo) {
                        startEventListActivity(actionInfo)
                    } else {
                        Log.w(TAG,"ShowEventsListActionInfo data missing")
                    }
                }

                else -> {}
            }
        } else {
            super.executeAction(action, actionInfo)
        }
    }

    private fun startEventListActivity(info: ShowEventsListActionInfo) {
        val intent = Intent(activity, CalendarEventsListActivity::class.java)
        intent.putExtra("ZCCOMPONENT", info.zcComponent)
        // Stores this report in the shared ZOHOCreator.currentView before launch, so it replaces
        // whatever view was set there.
        ZOHOCreator.currentView = report
        ZCViewUtil.copyOpenUrlStatesToNewIntent(activity, intent)
        intent.putExtra("Group_Position", info.selectedGroupPosition)
        // The date is always sent as a zero-padded "yyyy-MM-dd" string, whatever the report's own
        // date format is. DateFormat.format returns a CharSequence, hence the cast.
        intent.putExtra("Selected_Date", DateFormat.format("yyyy-MM-dd",
            info.selectedDate.time) as String)
        // The event id and the start index are added only when present, so in the other case the
        // list screen finds the keys absent rather than holding a value.
        info.eventId?.let { eventId ->
            intent.putExtra("CALENDAR_EVENT_ID", eventId)
        }
        info.eventsStartIndex?.let { eventsStartIndex->
            intent.putExtra("FROM_INDEX_IN_RECORDSLIST", eventsStartIndex)
        }
        intent.putExtra("ISFROMHTMLVIEW", activity.intent.getBooleanExtra("ISFROMHTMLVIEW", false))
        intent.putExtra("openAsPopup", activity.intent.getBooleanExtra("openAsPopup", false))
        intent.putExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP",activity.intent.getStringExtra(
            "IFRAME_HELPER_OBJECT_KEY_FOR_POPUP"))
        intent.putExtra("openAsPopup", activity.intent.getBooleanExtra("openAsPopup", false))
        // Launched with request code 23, which keeps it apart from the 15 that the add-record form
        // uses.
        startActivityCompact(intent, 23)
    }

    private fun executeAddRecordAction(info: AddEventActionInfo) {
        // The form intent comes from the FormModuleUIHelper registered with ZCBaseDelegate, with
        // no extra arguments. The extras below then describe what to prefill.
        val intent = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java).getIntent(activity, null, null)
        intent.putExtra("FORM_ENTRY_TYPE", 2)
        intent.putExtra("ISFROMHTMLVIEW", activity.intent.getBooleanExtra("ISFROMHTMLVIEW", false))
        intent.putExtra("openAsPopup", activity.intent.getBooleanExtra("openAsPopup", false))
        intent.putExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP",activity.intent.getStringExtra(
            "IFRAME_HELPER_OBJECT_KEY_FOR_POPUP"))
        // Both formatters use the report's date pattern. The date-time one appends 24-hour "
        // HH:mm:ss", so a pattern "dd-MMM-yyyy" becomes "dd-MMM-yyyy HH:mm:ss".
        val dateFormat = SimpleDateFormat(report.dateFormat, Locale.getDefault())
        val dateTimeFormat = SimpleDateFormat(report.dateFormat + " HH:mm:ss", Locale.getDefault())
        val startField = report.startDateField
        if (startField != null) {
            intent.putExtra("START_DATE_FIELD", startField.fieldName)
            // The field name is sent whenever the field exists, but the date value is sent only
            // for DATE or DATE_TIME fields. Any other type leaves CAL_SELECTED_STARTDATE unset.
            if (startField.type == ZCFieldType.DATE) {
                intent.putExtra("CAL_SELECTED_STARTDATE", dateFormat.format(info.startDate))
            } else if (startField.type == ZCFieldType.DATE_TIME) {
                intent.putExtra("CAL_SELECTED_STARTDATE", dateTimeFormat.format(info.startDate))
            }
        }
        val endField = report.endDateField
        if (endField != null) {
            intent.putExtra("END_DATE_FIELD", endField.fieldName)
            if (endField.type == ZCFieldType.DATE) {
                intent.putExtra("CAL_SELECTED_ENDDATE", dateFormat.format(info.endDate))
            } else if (endField.type == ZCFieldType.DATE_TIME) {
                intent.putExtra("CAL_SELECTED_ENDDATE", dateTimeFormat.format(info.endDate))
            }
        }
        // Group link names and header values are sent as two String arrays, each in its list's
        // order, only when the report is grouped and both the names and the selected group are
        // non-null.
        if (report.isGrouped) {
            val groupLinkNames = report.groupedListLinkNames
            val currentGroup = info.selectedGroup
            if (groupLinkNames != null && currentGroup != null) {
                val fieldLinkNames = groupLinkNames.toTypedArray<String>()
                intent.putExtra("CAL_GROUPED_FIELD_LINK_NAMES", fieldLinkNames)
                val fieldValues = currentGroup.groupHeaderValues.toTypedArray<String>()
                intent.putExtra("CAL_GROUPED_FIELD_VALUES", fieldValues)
            }
        }
        startActivityCompact(intent, 15)
    }

    companion object {

        private const val TAG = "CalendarReportActionHandler"
    }
}

/*
 * Supplies styling and header actions for a calendar report embedded inside another component.
 * getReportCustomProperties builds a flat header in the embed title bar color, and picks title and
 * icon colors by whether dark mode is applied. updateInlineViewHeaderMenuActions hands the whole
 * header to the base class for the Bookings service. Otherwise it configures the header itself: it
 * hides the action icon layout, shows an add button only for a leading ADD action, and turns the
 * overflow icon into a view-switch popup for report types that support switching.
 */
package com.zoho.creator.ui.report.calendarreport

import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.container.AbstractEmbedContainerUIBuilderForReport
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

/**
 * Passes the activity, fragment and component to the base builder, and keeps the activity for
 * resolving colors, strings and dark mode.
 */
class CalendarReportEmbedContainerUIBuilderImpl(
    private val activity: ZCBaseActivity,
    fragment: ZCFragment,
    zcComponent: ZCComponent
) : AbstractEmbedContainerUIBuilderForReport<CalendarReportCustomProperties>(
    activity,
    fragment,
    zcComponent
), CalendarReportFragmentContainerUIBuilderHelper {

    /**
     * Builds a new properties object on every call, so changes made to one returned instance do
     * not carry into later calls.
     */
    override fun getReportCustomProperties(reportProperties: ReportProperties?): CalendarReportCustomProperties {
        val calendarReportCustomProperties = CalendarReportCustomProperties(activity)
        // Both elevations are zero, so neither the header nor the day view content casts a shadow.
        calendarReportCustomProperties.headerViewElevation = 0f
        calendarReportCustomProperties.dayViewContentElevation = 0f
        calendarReportCustomProperties.headerBackgroundColor = (
            ContextCompat.getColor(
                activity,
                R.color.embed_component_titlebar_bgcolor
            )
        )

        // Dark mode gives a white title and icons in the theme text color; otherwise the title and
        // icons are both black.
        if (ZCBaseUtilKt.isDarkModeApplied(activity)) {
            calendarReportCustomProperties.headerTitleColor = Color.WHITE
            calendarReportCustomProperties.headerIconsColor = ZCBaseUtilKt.getThemeTextColor(activity)
        } else {
            calendarReportCustomProperties.headerTitleColor = Color.BLACK
            calendarReportCustomProperties.headerIconsColor = Color.BLACK
        }
        return calendarReportCustomProperties
    }

    override fun updateInlineViewHeaderMenuActions(
        fragmentView: View,
        component: ZCComponent,
        report: ZCReport?,
        inlineViewHeaderLayout: View,
        inlineViewActionIcon: ZCCustomTextView,
        inlineViewOverflowIcon: ZCCustomTextView,
        reportFragmentHelper: ReportFragmentHelper
    ) {

        // For the Bookings service the base class handles the header unchanged, and the return
        // skips everything below.
        if(ZOHOCreator.isBookingsService){
            super.updateInlineViewHeaderMenuActions(
                fragmentView,
                component,
                report,
                inlineViewHeaderLayout,
                inlineViewActionIcon,
                inlineViewOverflowIcon,
                reportFragmentHelper
            )
            return
        }

        // Only dark mode recolors the two icons; in light mode they keep the color they already
        // have.
        if (ZCBaseUtilKt.isDarkModeApplied(activity)) {
            val themeTextColor = ZCBaseUtilKt.getThemeTextColor(activity)
            inlineViewActionIcon.setTextColor(themeTextColor)
            inlineViewOverflowIcon.setTextColor(themeTextColor)
        }
        val navigationMenuAction = report?.navigationMenuAction
        val actionIconLayout = inlineViewHeaderLayout.findViewById<View>(R.id.action_icon_layout)
        // The action icon layout is hidden on every call, whatever the branches below decide.
        actionIconLayout.visibility = View.GONE

        // The add button appears only when the first navigation action is ADD. Example: actions
        // [ADD, EDIT] show it, while [EDIT, ADD], an empty list, or a null report or action list
        // hide it.
        if (navigationMenuAction?.actions != null && navigationMenuAction.actions.size > 0 && navigationMenuAction.actions[0].type == ZCActionType.ADD) {
            val zcAction = navigationMenuAction.actions[0]
            // The label is derived from the action type, and a tap runs that same action through
            // the fragment helper.
            val actionTypeText = ZCViewUtil.getStringForActionType(zcAction.type, activity)
            inlineViewActionIcon.text = actionTypeText
            inlineViewActionIcon.setOnClickListener { reportFragmentHelper.onClickForActionExecution(zcAction) }
            inlineViewActionIcon.visibility = View.VISIBLE
        } else {
            inlineViewActionIcon.visibility = View.GONE
        }
        // The overflow icon acts as a view switcher only for a non-null report whose type supports
        // switching; otherwise it is hidden.
        if (report != null && CalendarReportUtils.isCalendarViewSwitchSupportedForReport(report.type)) {
            // Calendar report types: 5 = month, 6 = week, 7 = day
            inlineViewOverflowIcon.text =
                if (report.calendarReportType == 5) {
                    activity.resources.getString(R.string.icon_month)
                } else if (report.calendarReportType == 6) {
                    activity.resources.getString(R.string.icon_week)
                } else if (report.calendarReportType == 7 && report.isCalenderDayView) {
                    activity.resources.getString(R.string.icon_day)
                } else {
                    ""
                }
            // A tap passes the tapped view, the report and the helper to the popup that offers the
            // other calendar views.
            inlineViewOverflowIcon.setOnClickListener {
                CalendarReportUtils.showCalenderViewOptionsPopup(
                    it, report, reportFragmentHelper
                )
            }
        } else {
            inlineViewOverflowIcon.visibility = View.GONE
        }
    }

    /**
     * Resource status changes are ignored by this builder.
     */
    override fun onResourceStatusUpdate(resource: Resource<*>) {

    }

}

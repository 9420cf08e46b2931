/*
 * Builds the activity chrome for calendar reports. It supplies the theme-based
 * CalendarReportCustomProperties and raises or flattens the toolbar shadow as the resource status
 * changes. It also sets up the calendar view-switch menu item, which shows a title and icon for
 * the report's month, week or day mode and opens the view-options popup when tapped.
 */
package com.zoho.creator.ui.report.calendarreport

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.RelativeLayout

import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.base.theme.ui.ZCTheme
import com.zoho.creator.ui.report.base.container.AbstractActivityContainerUIBuilderForReport
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

class CalendarReportActivityContainerUIBuilderImpl(
    private val mActivity: ZCBaseActivity,
    fragmentListener: ZCFragmentListenerForContainer
) : AbstractActivityContainerUIBuilderForReport<CalendarReportCustomProperties>(mActivity, fragmentListener),
    CalendarReportFragmentContainerUIBuilderHelper {

    /**
     * The properties argument is ignored, and a new instance is built from the activity's theme on
     * each call.
     */
    override fun getReportCustomProperties(properties: ReportProperties?): CalendarReportCustomProperties {
        return CalendarReportCustomProperties(mActivity)
    }

    override fun onResourceStatusUpdate(resource: Resource<*>) {
        // If the activity layout has no toolBarStartScreen view, the status update is dropped.
        val toolbar = mActivity.findViewById<View>(R.id.toolBarStartScreen)?.let { it } ?: run { return }
        // The shadow needs all of these: loading shown, status LOADING or ERROR, and loader type
        // 998. For example, ERROR with showLoading true and loaderType 998 gives 4dp of elevation,
        // while SUCCESS resets it to 0.
        val showAppBarShadow =
            resource.asyncProperties.showLoading &&
                    (resource.status == ResourceStatus.LOADING || resource.status == ResourceStatus.ERROR) &&
                    resource.asyncProperties.loaderType == 998
        ViewCompat.setElevation(toolbar, if(showAppBarShadow) ZCBaseUtil.dp2px(4, mActivity).toFloat() else 0f)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        fragmentView: View,
        reportFragmentHelper: ReportFragmentHelper
    ) {
        // The base menu setup runs first. After that the code reads the item at index 1, so the
        // menu must hold at least two items by then.
        super.onCreateOptionsMenu(menu, inflater, zcApp, zcComponent, report, fragmentView, reportFragmentHelper)
        report ?: return
        // For the bookings service the menu is left exactly as the base class built it.
        if (ZOHOCreator.isBookingsService) {
            return
        }
        val calendarSwitchMenuItem = menu.getItem(1)
        if (!CalendarReportUtils.isCalendarViewSwitchSupportedForReport(report.type)) {
            calendarSwitchMenuItem.isVisible = false
            return
        }
        calendarSwitchMenuItem.isVisible = true

        // The item gets a custom action view. Its notification text keeps a fixed font size, and
        // the icon color follows dark mode or the title-bar theme.
        MenuItemCompat.setActionView(calendarSwitchMenuItem, R.layout.layout_for_menu_icon)
        val menulayout = MenuItemCompat.getActionView(calendarSwitchMenuItem) as RelativeLayout
        val notifiTexview = menulayout.findViewById<View>(R.id.actionbar_notifcation_textview) as ZCCustomTextView
        notifiTexview.setIsFixedFontSize(true)
        val menuImage = menulayout.findViewById<View>(R.id.actionbar_menu_image) as ZCCustomTextView
        if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
            menuImage.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
        } else {
            menuImage.setTextColor(ZCTheme.getTitleBarMenuIconColor(mActivity))
        }
        // Calendar report types: 5 = month, 6 = week, 7 = day
        if (report.calendarReportType == 5) {
            calendarSwitchMenuItem.title = mActivity.resources.getString(R.string.calendar_label_month)
            menuImage.text = mActivity.resources.getString(R.string.icon_month)
        } else if (report.calendarReportType == 6) {
            calendarSwitchMenuItem.title = mActivity.resources.getString(R.string.calendar_label_week)
            menuImage.text = mActivity.resources.getString(R.string.icon_week)
        } else if (report.calendarReportType == 7 && report.isCalenderDayView) {
            calendarSwitchMenuItem.title = mActivity.resources.getString(R.string.calendar_label_day)
            menuImage.text = mActivity.resources.getString(R.string.icon_day)
        }

        // If calendarReportType matches none of the branches above, the item keeps its earlier
        // title and icon text. A tap opens the view-options popup anchored to this action view.
        menulayout.setOnClickListener { view ->
            CalendarReportUtils.showCalenderViewOptionsPopup(view, report, reportFragmentHelper)
        }
    }
}

package com.zoho.creator.ui.report.calendarreport.model

import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.ui.report.base.model.UIActionInfo

import java.util.Date

/**
 * The time span picked on the day view for a new record, and the group it was picked in (null
 * when the report is not grouped).
 */
class AddEventActionInfo(
    val startDate: Date,
    val endDate: Date,
    val selectedGroup: ZCGroup?
) : UIActionInfo

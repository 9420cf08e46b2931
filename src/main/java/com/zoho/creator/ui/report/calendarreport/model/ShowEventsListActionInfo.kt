/*
 * Carries what is needed to show a calendar day's events list: the component, the chosen date, a
 * group position, and an optional event id and start index.
 */
package com.zoho.creator.ui.report.calendarreport.model

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.report.base.model.UIActionInfo

import java.util.Date

class ShowEventsListActionInfo(
    val zcComponent: ZCComponent?,
    val selectedDate: Date,
    val selectedGroupPosition: Int,
    val eventId: Long?,
    val eventsStartIndex: Int? = null
) : UIActionInfo

package com.zoho.creator.ui.report.calendarreport.bookings

import com.zoho.creator.ui.report.calendarreport.CalendarMonthViewFragment

/**
 * The calendar of the single-app (bookings) service: the month grid with the records of the
 * picked day under it.
 */
class BookingsCalendarFragment : CalendarMonthViewFragment()

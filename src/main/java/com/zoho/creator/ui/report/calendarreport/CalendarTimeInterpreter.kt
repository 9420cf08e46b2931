/*
 * Turns an hour of the day (0–23) into a 12-hour AM/PM label for the week view's time axis.
 */
package com.zoho.creator.ui.report.calendarreport

import com.alamkanak.weekview.DateTimeInterpreter

class CalendarTimeInterpreter(is24HourFormat: Boolean) : DateTimeInterpreter {
    override fun interpretTime(hour: Int): String {
        // Examples: 0 gives "12 AM", 9 gives "9 AM", 12 gives "12 PM", 15 gives "3 PM".
        return if (hour > 12) {
            "${hour - 12} PM"
        } else if (hour == 12) {
            "12 PM"
        } else if (hour == 0) {
            "12 AM"
        } else {
            "$hour AM"
        }
    }
}

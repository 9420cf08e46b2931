/*
 * Stand-in for WeekView's DateTimeInterpreter (modified form): the labels of the day columns and
 * of the hour lines.
 */
package com.alamkanak.weekview;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public interface DateTimeInterpreter {

    /**
     * WeekView's own interface leaves this abstract; this stub gives a default.
     */
    default String interpretDate(Calendar date) {
        return new SimpleDateFormat("EEE d", Locale.getDefault()).format(date.getTime());
    }

    String interpretTime(int hour);
}

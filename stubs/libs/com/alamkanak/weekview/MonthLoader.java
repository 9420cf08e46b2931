/*
 * Stand-in for WeekView's MonthLoader (modified form). Events are handed to the view through
 * WeekView.setEventsList, so the listener asks nothing of its implementers.
 */
package com.alamkanak.weekview;

public final class MonthLoader {

    private MonthLoader() {
    }

    /**
     * WeekView's version declares onMonthChange returning events.
     */
    public interface MonthChangeListener {
    }
}

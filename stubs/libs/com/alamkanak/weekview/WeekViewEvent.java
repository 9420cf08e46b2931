/*
 * Stand-in for WeekView's WeekViewEvent (modified form): one block on the calendar, from startTime
 * to endTime, standing for the records in groupRecords.
 */
package com.alamkanak.weekview;

import com.zoho.creator.framework.model.components.report.ZCRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekViewEvent {

    /**
     * Fields are final here, and there is no location; WeekView's WeekViewEvent has setters for
     * its name and times.
     */
    private final long id;
    private final String name;
    private final Calendar startTime;
    private final Calendar endTime;
    private int color;
    private final List<ZCRecord> groupRecords = new ArrayList<>();

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<ZCRecord> getGroupRecords() {
        return groupRecords;
    }
}

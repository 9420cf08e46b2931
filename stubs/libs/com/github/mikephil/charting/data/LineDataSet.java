// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line; a stacked line's y values are already the running totals, so stacked is only kept. */
public class LineDataSet extends LineRadarDataSet<Entry> implements ILineDataSet {

    private final boolean stacked;
    private int circleColor;

    public LineDataSet(List<Entry> entries, String label, boolean stacked) {
        super(entries, label);
        this.stacked = stacked;
        circleColor = getColor();
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }
}

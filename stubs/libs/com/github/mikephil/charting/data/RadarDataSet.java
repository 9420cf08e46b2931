// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

/** One closed shape of a radar chart. */
public class RadarDataSet extends LineRadarDataSet<RadarEntry> implements IRadarDataSet {

    private boolean stackedChart;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
    }

    /** Kept only: a stacked shape's values are already the running totals. */
    public void setStackedChart(boolean stackedChart) {
        this.stackedChart = stackedChart;
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.LegendData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** A series of bars; a stacked series may name its legend entries itself. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private List<LegendData> legendData;
    private boolean stacked;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setLegendData(List<LegendData> legendData) {
        this.legendData = legendData;
    }

    @Override
    public List<LegendData> getLegendData() {
        return legendData;
    }

    /** Kept only: a stacked bar is drawn from its entry's parts whatever this says. */
    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }
}

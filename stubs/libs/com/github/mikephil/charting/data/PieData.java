// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.LegendData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The one series of a pie or funnel chart. */
public class PieData extends ChartData<IPieDataSet> {

    public PieData(IPieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    public IPieDataSet getDataSet() {
        return getDataSets().get(0);
    }

    /** One legend entry per slice or level: its label and colour. */
    public List<LegendData> getEntryLegend() {
        List<LegendData> entries = new ArrayList<>();
        IPieDataSet set = getDataSet();
        for (int i = 0; i < set.getEntries().size(); i++) {
            entries.add(new LegendData(set.getEntries().get(i).getLabel(), set.getColor(i)));
        }
        return entries;
    }
}

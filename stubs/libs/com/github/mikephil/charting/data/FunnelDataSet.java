// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import java.util.List;

/** The levels of a funnel, widest first; sliceSpace is the gap between levels. */
public class FunnelDataSet extends PieDataSet {

    public FunnelDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}

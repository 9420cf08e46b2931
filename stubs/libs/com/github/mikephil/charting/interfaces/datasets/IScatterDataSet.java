// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

/** Points drawn as shapes of one kind and size. */
public interface IScatterDataSet extends IDataSet<Entry> {

    ScatterChart.ScatterShape getScatterShape();

    float getScatterShapeSize();
}

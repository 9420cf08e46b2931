// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** A line, optionally filled down to the axis. */
public interface ILineDataSet extends IDataSet<Entry> {

    int getCircleColor();

    int getFillColor();

    int getFillAlpha();

    boolean isDrawFilledEnabled();
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.RadarEntry;

/** A closed shape on a radar chart, optionally filled. */
public interface IRadarDataSet extends IDataSet<RadarEntry> {

    int getFillColor();

    int getFillAlpha();

    boolean isDrawFilledEnabled();
}

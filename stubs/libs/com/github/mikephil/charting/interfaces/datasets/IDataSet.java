// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.LegendData;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** The entries of one series and how they are drawn. */
public interface IDataSet<T extends Entry> {

    List<T> getEntries();

    String getLabel();

    int getColor();

    int getColor(int index);

    boolean isDrawValuesEnabled();

    float getValueTextSize();

    Typeface getValueTypeface();

    /** Legend entries given in place of the set's own label and colour; null when none. */
    default List<LegendData> getLegendData() {
        return null;
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

import java.util.List;

/** A series drawn as an outline that may be filled with a colour of its own. */
public abstract class LineRadarDataSet<T extends Entry> extends DataSet<T> {

    private int fillColor;
    private int fillAlpha = 85;
    private boolean drawFilled;

    public LineRadarDataSet(List<T> entries, String label) {
        super(entries, label);
        fillColor = getColor();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }
}

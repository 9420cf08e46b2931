// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A value axis. spaceBottom is extra room below the lowest value, in percent of the range;
 * startFromZero keeps zero inside the range.
 */
public class YAxis extends AxisBase {

    private float spaceBottom = 10f;
    private boolean startFromZero;
    private boolean drawZeroLine;
    private boolean bottomSpaceForNegativeValuesOnly;
    private boolean ignoreZeroLineForZeroMinValue;
    private int zeroLineColor = Color.GRAY;

    public float getSpaceBottom() {
        return spaceBottom;
    }

    public void setSpaceBottom(float spaceBottom) {
        this.spaceBottom = spaceBottom;
    }

    public boolean isStartFromZero() {
        return startFromZero;
    }

    public void setStartFromZero(boolean startFromZero) {
        this.startFromZero = startFromZero;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public boolean isBottomSpaceForNegativeValuesOnly() {
        return bottomSpaceForNegativeValuesOnly;
    }

    public void setApplyBottomSpaceForNegativeValuesOnly(boolean enabled) {
        this.bottomSpaceForNegativeValuesOnly = enabled;
    }

    public boolean isIgnoreZeroLineForZeroMinValue() {
        return ignoreZeroLineForZeroMinValue;
    }

    public void setIgnoreZeroLineForZeroMinValue(boolean ignore) {
        this.ignoreZeroLineForZeroMinValue = ignore;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }

    public void setZeroLineColor(int zeroLineColor) {
        this.zeroLineColor = zeroLineColor;
    }
}

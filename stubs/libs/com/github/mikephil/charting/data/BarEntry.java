// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

/**
 * A bar, either one value or a stack of values drawn on top of each other (negative values below
 * zero). A stacked bar keeps one label and one shown value per stack part.
 */
public class BarEntry extends Entry {

    private final float[] yVals;
    private String[] yLabels;
    private float[] yValuesToHighlight;

    public BarEntry(float x, float y) {
        super(x, y);
        this.yVals = null;
    }

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    private static float sum(float[] vals) {
        float total = 0f;
        if (vals != null) {
            for (float value : vals) {
                total += value;
            }
        }
        return total;
    }

    /** The stack parts, or null for a single-value bar. */
    public float[] getYVals() {
        return yVals;
    }

    public void setXYLabels(String xLabel, String[] yLabels, float[] yValuesToHighlight) {
        setXYLabels(xLabel, (String) null, getY());
        this.yLabels = yLabels;
        this.yValuesToHighlight = yValuesToHighlight;
    }

    public String[] getYLabels() {
        return yLabels;
    }

    public float[] getYValuesToHighlight() {
        return yValuesToHighlight;
    }
}

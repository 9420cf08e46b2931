// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.data;

/**
 * A point of a chart, with the labels its tooltip shows: the x label, the series label and the
 * value to show, which may differ from y (a percent bar is drawn at 100 but shows its value).
 */
public class Entry {

    private final float x;
    private final float y;
    private String xLabel;
    private String yLabel;
    private float yValueToHighlight;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
        this.yValueToHighlight = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setXYLabels(String xLabel, String yLabel, float yValueToHighlight) {
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.yValueToHighlight = yValueToHighlight;
    }

    public String getXLabel() {
        return xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public float getYValueToHighlight() {
        return yValueToHighlight;
    }
}

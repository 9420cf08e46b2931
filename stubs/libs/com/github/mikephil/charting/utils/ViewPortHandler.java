// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.utils;

/** Holds the zoom limits of a chart; this stand-in draws charts unzoomed. */
public class ViewPortHandler {

    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float maxScaleX) {
        // A 0 is stored as 0 here, while the library takes a maximum scale of 0 to mean no limit.
        this.maxScaleX = maxScaleX;
    }

    public void setMaximumScaleY(float maxScaleY) {
        this.maxScaleY = maxScaleY;
    }
}

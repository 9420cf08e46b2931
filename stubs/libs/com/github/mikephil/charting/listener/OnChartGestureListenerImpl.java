// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/** Hears taps on a chart; returning true keeps the chart from highlighting for that tap. */
public class OnChartGestureListenerImpl {

    public boolean onChartSingleTapped(MotionEvent me) {
        return false;
    }
}

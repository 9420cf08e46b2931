// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Colour lists for chart series. */
public final class ColorTemplate {

    public static final int[] MATERIAL_COLORS = {
            Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0xC0, 0x2D),
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x1E, 0x88, 0xE5)
    };

    private ColorTemplate() {
    }
}

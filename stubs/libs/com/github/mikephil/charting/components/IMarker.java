// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** What a chart draws at its highlighted entry. */
public interface IMarker {

    void refreshContent(Entry e, Highlight highlight);

    /**
     * Lacks the library's getOffset and getOffsetForDrawingAtPoint.
     */
    void draw(Canvas canvas, float posX, float posY);
}

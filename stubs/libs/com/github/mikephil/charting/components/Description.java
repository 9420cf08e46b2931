// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.components;

/** A line of text drawn in the chart's corner; nothing is drawn when it is empty. */
public class Description extends ComponentBase {

    /**
     * Starts empty; the library starts with "Description Label".
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }
}

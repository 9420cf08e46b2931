// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * An axis: its range when fixed, label spacing, formatter and title. Title paddings are pixels;
 * the title text size is pixels too.
 */
public abstract class AxisBase extends ComponentBase {

    private float granularity = 1f;
    private int labelCount = 6;
    private Float axisMinimum;
    private Float axisMaximum;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels;
    private IAxisValueFormatter valueFormatter;
    private String axisTitle = "";
    private int maxLabelWidthInDp;
    private float titleTextSize;
    private int titleLeftPadding;
    private int titleRightPadding;
    private int titleTopPadding;
    private int titleBottomPadding;

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int labelCount) {
        // Stored as given, where the library clamps the count to between 2 and 25.
        this.labelCount = labelCount;
    }

    /** NaN until a minimum is set. */
    public float getAxisMinimum() {
        // Unlike the library, whose getter gives the minimum worked out from the data when none
        // was set.
        return axisMinimum == null ? Float.NaN : axisMinimum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    /** NaN until a maximum is set. */
    public float getAxisMaximum() {
        return axisMaximum == null ? Float.NaN : axisMaximum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    /** When set, each label sits halfway between its value and the next. */
    public boolean getCenterAxisLabels() {
        return centerAxisLabels;
    }

    public void setCenterAxisLabels(boolean centerAxisLabels) {
        this.centerAxisLabels = centerAxisLabels;
    }

    public IAxisValueFormatter getValueFormatter() {
        // May give null here; the library's getter falls back to a default formatter instead.
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public String getAxisTitle() {
        return axisTitle;
    }

    public void setAxisTitle(String axisTitle) {
        this.axisTitle = axisTitle == null ? "" : axisTitle;
    }

    public int getMaxLabelWidthInDp() {
        return maxLabelWidthInDp;
    }

    public void setMaxLabelWidthInDp(int maxLabelWidthInDp) {
        this.maxLabelWidthInDp = maxLabelWidthInDp;
    }

    public float getTitleTextSize() {
        return titleTextSize;
    }

    public void setTitleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public int getTitleLeftPadding() {
        return titleLeftPadding;
    }

    public void setTitleLeftPadding(int titleLeftPadding) {
        this.titleLeftPadding = titleLeftPadding;
    }

    public int getTitleRightPadding() {
        return titleRightPadding;
    }

    public void setTitleRightPadding(int titleRightPadding) {
        this.titleRightPadding = titleRightPadding;
    }

    public int getTitleTopPadding() {
        return titleTopPadding;
    }

    public void setTitleTopPadding(int titleTopPadding) {
        this.titleTopPadding = titleTopPadding;
    }

    public int getTitleBottomPadding() {
        return titleBottomPadding;
    }

    public void setTitleBottomPadding(int titleBottomPadding) {
        this.titleBottomPadding = titleBottomPadding;
    }

    /** The label of a value: the formatter's text, or the value itself without one. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars from zero to each value; a stacked bar draws its parts on top of each other, negative
 * parts below zero. After groupBars the n-th bars of all data sets stand side by side in group n.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawValueAboveBar = true;
    private boolean highlightFullBarEnabled;
    private boolean grouped;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;

    public BarChart(Context context) {
        super(context);
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /** Kept only: this stand-in always highlights the whole bar. */
    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    public BarData getBarData() {
        return getData();
    }

    /**
     * Places group n from fromX + n * groupWidth, where groupWidth is groupSpace plus each data
     * set's bar width and barSpace.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // This only records the layout for drawing. MPAndroidChart's groupBars moves each entry's
        // x to its bar's new place and throws when no data is set. Here entries keep their x, so
        // the x range still comes from those values unless the x axis fixes its minimum and
        // maximum.
        this.grouped = true;
        this.groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
        invalidate();
    }

    private float getBarCenter(int dataSetIndex, int entryIndex, BarEntry entry) {
        if (!grouped) {
            return entry.getX();
        }
        float barWidth = getData().getBarWidth();
        float groupWidth = groupSpace + getData().getDataSetCount() * (barWidth + barSpace);
        return groupFromX + entryIndex * groupWidth + groupSpace / 2f + dataSetIndex * (barWidth + barSpace) + barWidth / 2f;
    }

    @Override
    protected float[] getDataYRange() {
        float min = 0f;
        float max = 0f;
        for (IBarDataSet set : getData().getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                float[] parts = entry.getYVals() != null ? entry.getYVals() : new float[]{entry.getY()};
                float positive = 0f;
                float negative = 0f;
                for (float part : parts) {
                    if (part >= 0f) {
                        positive += part;
                    } else {
                        negative += part;
                    }
                }
                min = Math.min(min, negative);
                max = Math.max(max, positive);
            }
        }
        return new float[]{min, max};
    }

    @Override
    protected void drawData(Canvas canvas) {
        float halfWidth = getData().getBarWidth() / 2f;
        shapePaint.setStyle(Paint.Style.FILL);
        List<IBarDataSet> sets = getData().getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                float center = getBarCenter(s, i, entry);
                float[] parts = entry.getYVals();
                if (parts == null) {
                    shapePaint.setColor(set.getColor(i));
                    drawBar(canvas, center, halfWidth, getBaseY(), entry.getY());
                } else {
                    float positive = 0f;
                    float negative = 0f;
                    for (int p = 0; p < parts.length; p++) {
                        shapePaint.setColor(set.getColor(p));
                        if (parts[p] >= 0f) {
                            drawBar(canvas, center, halfWidth, positive, positive + parts[p]);
                            positive += parts[p];
                        } else {
                            drawBar(canvas, center, halfWidth, negative, negative + parts[p]);
                            negative += parts[p];
                        }
                    }
                }
                drawValueText(canvas, set, entry, getEntryPosition(s, i), drawValueAboveBar);
            }
        }
    }

    private void drawBar(Canvas canvas, float center, float halfWidth, float fromY, float toY) {
        PointF a = toPixel(center - halfWidth, fromY);
        PointF b = toPixel(center + halfWidth, toY);
        canvas.drawRect(new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)), shapePaint);
    }

    /** The middle of the bar's far end. */
    @Override
    protected PointF getEntryPosition(int dataSetIndex, int entryIndex) {
        BarEntry entry = getData().getDataSets().get(dataSetIndex).getEntries().get(entryIndex);
        float[] parts = entry.getYVals();
        float top = entry.getY();
        if (parts != null) {
            top = 0f;
            for (float part : parts) {
                top += Math.max(0f, part);
            }
        }
        return toPixel(getBarCenter(dataSetIndex, entryIndex, entry), top);
    }
}

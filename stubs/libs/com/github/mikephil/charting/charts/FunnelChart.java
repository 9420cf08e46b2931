// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.github.mikephil.charting.components.LegendData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * One level per entry, top to bottom, each as wide as its value against the largest value and
 * narrowing to the next level's width. With values drawn, each level shows its label and value.
 */
public class FunnelChart extends Chart<PieData> {

    private boolean drawValues;
    private final RectF content = new RectF();

    public FunnelChart(Context context) {
        super(context);
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    private float getMaxValue() {
        float max = 0f;
        for (PieEntry entry : getData().getDataSet().getEntries()) {
            max = Math.max(max, Math.abs(entry.getValue()));
        }
        return max == 0f ? 1f : max;
    }

    private float levelWidth(int index) {
        List<PieEntry> entries = getData().getDataSet().getEntries();
        return content.width() * Math.abs(entries.get(index).getValue()) / getMaxValue();
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        content.set(area);
        IPieDataSet set = getData().getDataSet();
        int count = set.getEntries().size();
        float gap = Utils.convertDpToPixel(set.getSliceSpace());
        float height = (content.height() - gap * (count - 1)) / count;
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(set.getValueTypeface());
        for (int i = 0; i < count; i++) {
            float top = content.top + i * (height + gap);
            float topWidth = levelWidth(i);
            float bottomWidth = i + 1 < count ? Math.min(topWidth, levelWidth(i + 1)) : topWidth * 0.6f;
            Path level = new Path();
            level.moveTo(content.centerX() - topWidth / 2f, top);
            level.lineTo(content.centerX() + topWidth / 2f, top);
            level.lineTo(content.centerX() + bottomWidth / 2f, top + height);
            level.lineTo(content.centerX() - bottomWidth / 2f, top + height);
            level.close();
            shapePaint.setColor(set.getColor(i));
            canvas.drawPath(level, shapePaint);
            if (drawValues) {
                PieEntry entry = set.getEntries().get(i);
                String value = entry.getValue() == (long) entry.getValue()
                        ? String.valueOf((long) entry.getValue()) : String.valueOf(entry.getValue());
                String text = entry.getLabel() == null || entry.getLabel().isEmpty() ? value : entry.getLabel() + " : " + value;
                canvas.drawText(text, content.centerX(), top + height / 2f - textPaint.ascent() / 2f, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected PointF getEntryPosition(int dataSetIndex, int entryIndex) {
        int count = getData().getDataSet().getEntries().size();
        float levelHeight = content.height() / count;
        return new PointF(content.centerX(), content.top + levelHeight * (entryIndex + 0.5f));
    }

    /** One entry per level. */
    @Override
    protected List<LegendData> getLegendEntries() {
        return getData().getEntryLegend();
    }
}

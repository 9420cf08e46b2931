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
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Slices sized by value over maxAngle degrees. holeRadius is the hole in percent of the radius
 * (0 draws a full pie); the highlighted slice moves out by the data set's selection shift.
 */
public class PieChart extends PieRadarChartBase<PieData> {

    private boolean drawEntryLabels = true;
    private float holeRadius = 50f;
    /**
     * Stored only; nothing here draws the translucent ring that MPAndroidChart paints around the
     * hole out to this radius, and the hole is left empty rather than filled with a hole color.
     */
    private float transparentCircleRadius = 55f;
    private float maxAngle = 360f;
    private final PointF center = new PointF();
    private float radius;

    public PieChart(Context context) {
        super(context);
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float holeRadius) {
        this.holeRadius = holeRadius;
    }

    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float transparentCircleRadius) {
        this.transparentCircleRadius = transparentCircleRadius;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    private float getTotal() {
        float total = 0f;
        for (PieEntry entry : getData().getDataSet().getEntries()) {
            total += Math.abs(entry.getValue());
        }
        return total;
    }

    private float getSliceStart(int index) {
        float total = getTotal();
        float angle = getRotationAngle();
        List<PieEntry> entries = getData().getDataSet().getEntries();
        for (int i = 0; i < index; i++) {
            angle += Math.abs(entries.get(i).getValue()) / total * maxAngle;
        }
        return angle;
    }

    private float getSliceSweep(int index) {
        return Math.abs(getData().getDataSet().getEntries().get(index).getValue()) / getTotal() * maxAngle;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        IPieDataSet set = getData().getDataSet();
        float shift = Utils.convertDpToPixel(set.getSelectionShift());
        center.set(content.centerX(), content.centerY());
        radius = Math.min(content.width(), content.height()) / 2f - shift;
        if (radius <= 0f || getTotal() == 0f) {
            return;
        }
        float inner = radius * holeRadius / 100f;
        float gap = Utils.convertDpToPixel(set.getSliceSpace());
        Highlight highlight = getHighlighted();
        shapePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntries().size(); i++) {
            float start = getSliceStart(i);
            float sweep = getSliceSweep(i);
            float out = highlight != null && highlight.getEntryIndex() == i ? shift : 0f;
            double mid = Math.toRadians(start + sweep / 2f);
            float cx = center.x + (float) Math.cos(mid) * out;
            float cy = center.y + (float) Math.sin(mid) * out;
            // The gap is taken off the sweep as the angle it spans at the outer edge.
            float gapAngle = sweep > 0f ? Math.min(sweep / 2f, (float) Math.toDegrees(gap / radius)) : 0f;
            Path slice = new Path();
            slice.arcTo(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start + gapAngle / 2f, sweep - gapAngle);
            if (inner > 0f) {
                slice.arcTo(new RectF(cx - inner, cy - inner, cx + inner, cy + inner), start + sweep - gapAngle / 2f, -(sweep - gapAngle));
            } else {
                slice.lineTo(cx, cy);
            }
            slice.close();
            shapePaint.setColor(set.getColor(i));
            canvas.drawPath(slice, shapePaint);
            // Only entry labels are drawn; MPAndroidChart also draws each slice's value when the
            // data set has values enabled, which this stub never does.
            if (drawEntryLabels && set.getEntries().get(i).getLabel() != null) {
                PointF label = getEntryPosition(0, i);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(set.getEntries().get(i).getLabel(), label.x, label.y, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /** The middle of the slice, halfway between the hole and the edge. */
    @Override
    protected PointF getEntryPosition(int dataSetIndex, int entryIndex) {
        double mid = Math.toRadians(getSliceStart(entryIndex) + getSliceSweep(entryIndex) / 2f);
        float distance = radius * (1f + holeRadius / 100f) / 2f;
        return new PointF(center.x + (float) Math.cos(mid) * distance, center.y + (float) Math.sin(mid) * distance);
    }

    /** The slice under the tap, or none outside the ring. */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        float distance = (float) Math.hypot(x - center.x, y - center.y);
        if (distance > radius || distance < radius * holeRadius / 100f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
        float fromStart = ((angle - getRotationAngle()) % 360f + 360f) % 360f;
        float start = 0f;
        for (int i = 0; i < getData().getDataSet().getEntries().size(); i++) {
            float sweep = getSliceSweep(i);
            if (fromStart >= start && fromStart < start + sweep) {
                return new Highlight(0, i);
            }
            start += sweep;
        }
        return null;
    }

    /** One entry per slice. */
    @Override
    protected List<LegendData> getLegendEntries() {
        return getData().getEntryLegend();
    }
}

// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * A web of spokes, one for each entry place, with x axis labels at their ends. Each data set is a
 * closed shape whose corners sit at value / highest value along the spokes.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {

    private final YAxis yAxis = new YAxis();
    private final PointF center = new PointF();
    private float radius;
    private float maxValue;
    private int spokes;

    public RadarChart(Context context) {
        super(context);
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    private PointF spokePoint(int spoke, float distance) {
        double angle = Math.toRadians(getRotationAngle() + 360f * spoke / spokes);
        return new PointF(center.x + (float) Math.cos(angle) * distance, center.y + (float) Math.sin(angle) * distance);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        spokes = 0;
        // The scale is taken only from the highest entry; MPAndroidChart scales the spokes by the
        // y axis range, which honours the axis minimum and maximum.
        maxValue = 0f;
        for (IRadarDataSet set : getData().getDataSets()) {
            spokes = Math.max(spokes, set.getEntries().size());
            for (RadarEntry entry : set.getEntries()) {
                maxValue = Math.max(maxValue, entry.getY());
            }
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        center.set(content.centerX(), content.centerY());
        radius = Math.min(content.width(), content.height()) / 2f - (metrics.descent - metrics.ascent) * 1.5f;
        if (spokes == 0 || radius <= 0f) {
            return;
        }
        if (maxValue <= 0f) {
            maxValue = 1f;
        }
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(Utils.convertDpToPixel(0.8f));
        shapePaint.setColor(Color.LTGRAY);
        // There are always four rings here; MPAndroidChart sets the web's rings by the y axis
        // labels and their count.
        for (int ring = 1; ring <= 4; ring++) {
            canvas.drawPath(polygon(radius * ring / 4f, null), shapePaint);
        }
        textPaint.setTypeface(getXAxis().getTypeface());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int spoke = 0; spoke < spokes; spoke++) {
            PointF end = spokePoint(spoke, radius);
            canvas.drawLine(center.x, center.y, end.x, end.y, shapePaint);
            if (getXAxis().isDrawLabelsEnabled()) {
                PointF label = spokePoint(spoke, radius + (metrics.descent - metrics.ascent));
                canvas.drawText(getXAxis().getFormattedLabel(spoke), label.x, label.y + metrics.descent, textPaint);
            }
        }
        if (yAxis.isDrawLabelsEnabled()) {
            for (int ring = 1; ring <= 4; ring++) {
                canvas.drawText(String.valueOf(Math.round(maxValue * ring / 4f)), center.x, center.y - radius * ring / 4f, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (IRadarDataSet set : getData().getDataSets()) {
            Path shape = polygon(0f, set.getEntries());
            if (set.isDrawFilledEnabled()) {
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(set.getFillColor());
                shapePaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, shapePaint);
            }
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setColor(set.getColor());
            canvas.drawPath(shape, shapePaint);
        }
    }

    /** A ring at the given distance, or the shape of the entries when they are given. */
    private Path polygon(float distance, List<RadarEntry> entries) {
        Path path = new Path();
        int corners = entries == null ? spokes : entries.size();
        for (int i = 0; i < corners; i++) {
            PointF point = entries == null ? spokePoint(i, distance) : spokePoint(i, radius * entries.get(i).getY() / maxValue);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();
        return path;
    }

    @Override
    protected PointF getEntryPosition(int dataSetIndex, int entryIndex) {
        if (spokes == 0) {
            return null;
        }
        RadarEntry entry = getData().getDataSets().get(dataSetIndex).getEntries().get(entryIndex);
        return spokePoint(entryIndex, radius * entry.getY() / maxValue);
    }
}

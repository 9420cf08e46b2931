// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart drawn against an x axis and a y axis. The value axis is the left one, or the right one
 * when the left is turned off. Ranges not fixed on an axis come from the data. A horizontal chart
 * runs the x axis down the left side and the values along the bottom.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private boolean highlightPerDragEnabled = true;
    protected final RectF plot = new RectF();
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDragEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        // The flag is stored only, since this stub handles no drag. In MPAndroidChart, when this
        // is on (the default), dragging a finger over the chart highlights the entry under it.
        highlightPerDragEnabled = enabled;
    }

    protected boolean isHorizontal() {
        return false;
    }

    private YAxis getValueAxis() {
        // Only this one axis is drawn and scales the data. MPAndroidChart draws both y axes by
        // default and scales each data set by the axis it depends on.
        return axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
    }

    /** The lowest and highest y the data reaches. */
    protected float[] getDataYRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : getData().getDataSets()) {
            for (Entry entry : set.getEntries()) {
                min = Math.min(min, entry.getY());
                max = Math.max(max, entry.getY());
            }
        }
        return new float[]{min, max};
    }

    private void computeRanges() {
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : getData().getDataSets()) {
            for (Entry entry : set.getEntries()) {
                dataXMin = Math.min(dataXMin, entry.getX());
                dataXMax = Math.max(dataXMax, entry.getX());
            }
        }
        XAxis xAxis = getXAxis();
        // Half a unit is added at each end for every chart type when the axis has no fixed minimum
        // or maximum. MPAndroidChart's line chart spans exactly the data's x range.
        xMin = Float.isNaN(xAxis.getAxisMinimum()) ? dataXMin - 0.5f : xAxis.getAxisMinimum();
        xMax = Float.isNaN(xAxis.getAxisMaximum()) ? dataXMax + 0.5f : xAxis.getAxisMaximum();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        YAxis axis = getValueAxis();
        float[] range = getDataYRange();
        float min = range[0];
        float max = range[1];
        if (axis.isStartFromZero()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        float span = max - min == 0f ? Math.max(1f, Math.abs(max)) : max - min;
        if (min < 0f || !axis.isBottomSpaceForNegativeValuesOnly()) {
            min -= span * axis.getSpaceBottom() / 100f;
        }
        // The top space is always 10% of the span here. MPAndroidChart takes it from the axis's
        // space-top setting, which defaults to 10%.
        max += span * 0.1f;
        yMin = Float.isNaN(axis.getAxisMinimum()) ? min : axis.getAxisMinimum();
        yMax = Float.isNaN(axis.getAxisMaximum()) ? max : axis.getAxisMaximum();
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
    }

    /** Pixel position of a data point. */
    protected PointF toPixel(float x, float y) {
        float xFraction = (x - xMin) / (xMax - xMin);
        float yFraction = (y - yMin) / (yMax - yMin);
        if (isHorizontal()) {
            return new PointF(plot.left + yFraction * plot.width(), plot.top + xFraction * plot.height());
        }
        return new PointF(plot.left + xFraction * plot.width(), plot.bottom - yFraction * plot.height());
    }

    /** The y value bars and fills start from: zero, kept inside the axis range. */
    protected float getBaseY() {
        return Math.max(yMin, Math.min(yMax, 0f));
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        computeRanges();
        XAxis xAxis = getXAxis();
        YAxis yAxis = getValueAxis();
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float gap = Utils.convertDpToPixel(4f);
        float maxLabel = xAxis.getMaxLabelWidthInDp() > 0 ? xAxis.getMaxLabelWidthInDp() : Utils.convertDpToPixel(80f);

        textPaint.setTypeface(xAxis.getTypeface());
        float xLabelSize = 0f;
        for (float v = (float) Math.ceil(xMin); v <= xMax; v += Math.max(1f, xAxis.getGranularity())) {
            xLabelSize = Math.max(xLabelSize, Math.min(maxLabel, textPaint.measureText(xAxis.getFormattedLabel(v))));
        }
        double angle = Math.toRadians(isHorizontal() ? 0 : xAxis.getLabelRotationAngle());
        float xAxisDepth = isHorizontal() ? xLabelSize + gap
                : (float) (xLabelSize * Math.abs(Math.sin(angle)) + textHeight * Math.abs(Math.cos(angle))) + gap;
        textPaint.setTypeface(yAxis.getTypeface());
        float yAxisDepth = isHorizontal() ? textHeight + gap
                : Math.max(textPaint.measureText(formatValue(yMax)), textPaint.measureText(formatValue(yMin))) + gap;
        float xTitle = titleDepth(xAxis.getAxisTitle(), xAxis.getTitleTextSize(), xAxis.getTitleTopPadding() + xAxis.getTitleBottomPadding());
        float yTitle = titleDepth(yAxis.getAxisTitle(), yAxis.getTitleTextSize(), yAxis.getTitleLeftPadding() + yAxis.getTitleRightPadding());

        float leftDepth = isHorizontal() ? xAxisDepth + xTitle : yAxisDepth + yTitle;
        float bottomDepth = isHorizontal() ? yAxisDepth + yTitle : xAxisDepth + xTitle;
        plot.set(content.left + leftDepth, content.top + textHeight / 2f, content.right - gap, content.bottom - bottomDepth);
        if (plot.width() <= 0f || plot.height() <= 0f) {
            return;
        }

        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        shapePaint.setColor(Color.GRAY);
        // Only the left and bottom axis lines are drawn, and no vertical x grid lines.
        // MPAndroidChart draws x grid lines by default and, with the right axis on, a right axis
        // line too.
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, shapePaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, shapePaint);

        drawValueAxis(canvas, yAxis, textHeight, gap);
        drawXAxisLabels(canvas, xAxis, maxLabel, angle, textHeight, gap);
        drawTitles(canvas, content, xAxis, yAxis);

        canvas.save();
        canvas.clipRect(plot);
        drawData(canvas);
        canvas.restore();
    }

    private float titleDepth(String title, float textSize, int paddings) {
        if (TextUtils.isEmpty(title)) {
            return 0f;
        }
        return (textSize > 0f ? textSize : textPaint.getTextSize()) + paddings;
    }

    private void drawValueAxis(Canvas canvas, YAxis axis, float textHeight, float gap) {
        // There are always five evenly spaced labels from yMin to yMax, with an unrounded step.
        // MPAndroidChart's y axis takes a label count (six by default) and rounds the step to a
        // readable interval.
        int steps = 4;
        for (int i = 0; i <= steps; i++) {
            float value = yMin + (yMax - yMin) * i / steps;
            PointF point = toPixel(xMin, value);
            String label = formatValue(value);
            if (axis.isDrawGridLinesEnabled()) {
                shapePaint.setColor(Color.LTGRAY);
                if (isHorizontal()) {
                    canvas.drawLine(point.x, plot.top, point.x, plot.bottom, shapePaint);
                } else {
                    canvas.drawLine(plot.left, point.y, plot.right, point.y, shapePaint);
                }
            }
            if (axis.isDrawLabelsEnabled()) {
                if (isHorizontal()) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(label, point.x, plot.bottom + gap + textHeight, textPaint);
                } else {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, plot.left - gap, point.y + textHeight / 3f, textPaint);
                }
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        boolean zeroInside = yMin < 0f && yMax > 0f || yMin == 0f && !axis.isIgnoreZeroLineForZeroMinValue();
        if (axis.isDrawZeroLineEnabled() && zeroInside) {
            PointF zero = toPixel(xMin, 0f);
            shapePaint.setColor(axis.getZeroLineColor());
            if (isHorizontal()) {
                canvas.drawLine(zero.x, plot.top, zero.x, plot.bottom, shapePaint);
            } else {
                canvas.drawLine(plot.left, zero.y, plot.right, zero.y, shapePaint);
            }
        }
    }

    private void drawXAxisLabels(Canvas canvas, XAxis axis, float maxLabel, double angle, float textHeight, float gap) {
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        textPaint.setTypeface(axis.getTypeface());
        float shift = axis.getCenterAxisLabels() ? 0.5f : 0f;
        float step = Math.max(1f, axis.getGranularity());
        // A label goes at every whole step of the granularity (at least 1), however many there
        // are. MPAndroidChart spaces x labels from a label count, so crowded ranges get fewer
        // labels.
        for (float v = (float) Math.ceil(xMin); v + shift <= xMax; v += step) {
            String label = TextUtils.ellipsize(axis.getFormattedLabel(v), new android.text.TextPaint(textPaint), maxLabel, TextUtils.TruncateAt.END).toString();
            PointF point = toPixel(v + shift, yMin);
            if (isHorizontal()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, plot.left - gap, point.y + textHeight / 3f, textPaint);
            } else if (angle == 0) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, point.x, plot.bottom + gap + textHeight, textPaint);
            } else {
                // Turned the other way round from the angle, the label ends at its tick and runs
                // down to the left.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.save();
                canvas.translate(point.x, plot.bottom + gap);
                canvas.rotate(-axis.getLabelRotationAngle());
                canvas.drawText(label, 0f, textHeight / 3f, textPaint);
                canvas.restore();
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawTitles(Canvas canvas, RectF content, XAxis xAxis, YAxis yAxis) {
        float size = textPaint.getTextSize();
        textPaint.setTextAlign(Paint.Align.CENTER);
        String bottomTitle = isHorizontal() ? yAxis.getAxisTitle() : xAxis.getAxisTitle();
        String leftTitle = isHorizontal() ? xAxis.getAxisTitle() : yAxis.getAxisTitle();
        if (!TextUtils.isEmpty(bottomTitle)) {
            float titleSize = isHorizontal() ? yAxis.getTitleTextSize() : xAxis.getTitleTextSize();
            textPaint.setTextSize(titleSize > 0f ? titleSize : size);
            int bottomPadding = isHorizontal() ? yAxis.getTitleRightPadding() : xAxis.getTitleBottomPadding();
            canvas.drawText(bottomTitle, plot.centerX(), content.bottom - bottomPadding - textPaint.descent(), textPaint);
        }
        if (!TextUtils.isEmpty(leftTitle)) {
            float titleSize = isHorizontal() ? xAxis.getTitleTextSize() : yAxis.getTitleTextSize();
            textPaint.setTextSize(titleSize > 0f ? titleSize : size);
            int leftPadding = isHorizontal() ? xAxis.getTitleTopPadding() : yAxis.getTitleLeftPadding();
            canvas.save();
            canvas.translate(content.left + leftPadding - textPaint.ascent(), plot.centerY());
            canvas.rotate(-90f);
            canvas.drawText(leftTitle, 0f, 0f, textPaint);
            canvas.restore();
        }
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    protected String formatValue(float value) {
        if (Math.abs(value) >= 1000f || value == (long) value) {
            return String.valueOf(Math.round(value));
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }

    /**
     * Draws the value of an entry above its point, or just below it, when the data set asks for
     * values.
     */
    protected void drawValueText(Canvas canvas, IDataSet<? extends Entry> set, Entry entry, PointF point, boolean above) {
        if (!set.isDrawValuesEnabled()) {
            return;
        }
        float size = textPaint.getTextSize();
        textPaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
        textPaint.setTypeface(set.getValueTypeface());
        int color = textPaint.getColor();
        textPaint.setColor(getData().getValueTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float offset = Utils.convertDpToPixel(4f);
        canvas.drawText(formatValue(entry.getY()), point.x, above ? point.y - offset : point.y + offset - textPaint.ascent(), textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
    }

    /** Draws the data sets inside the plot area, which is clipped. */
    protected abstract void drawData(Canvas canvas);

    @Override
    protected PointF getEntryPosition(int dataSetIndex, int entryIndex) {
        Entry entry = getData().getDataSets().get(dataSetIndex).getEntries().get(entryIndex);
        return toPixel(entry.getX(), entry.getY());
    }
}

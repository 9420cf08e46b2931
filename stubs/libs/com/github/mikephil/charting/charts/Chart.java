// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendData;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListenerImpl;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds chart data and draws it: the legend first, which takes its room from the
 * content area, then the chart itself, then the marker at the highlighted entry. A tap goes to the
 * gesture listener first; if it does not take it and highlighting per tap is on, the nearest entry
 * is highlighted. Extra offsets are in dp, legend paddings in pixels.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final GestureDetector gestureDetector;
    private T data;
    private Description description = new Description();
    private IMarker marker;
    private Highlight highlight;
    private boolean highlightPerTapEnabled = true;
    private OnChartGestureListenerImpl onChartGestureListener;
    private float legendMaxSize = 0.95f;
    private final int[] legendPadding = new int[4];
    private float extraLeftOffset;
    private float extraTopOffset;
    private float extraRightOffset;
    private float extraBottomOffset;

    public Chart(Context context) {
        super(context);
        Utils.init(context);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(Utils.convertDpToPixel(10f));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTapped(e);
            }
        });
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public OnChartGestureListenerImpl getOnChartGestureListener() {
        return onChartGestureListener;
    }

    public void setOnChartGestureListener(OnChartGestureListenerImpl listener) {
        onChartGestureListener = listener;
    }

    /** The share of the chart's width or height that the legend may take, from 0 to 1. */
    public void setLegendMaxSize(float legendMaxSize) {
        this.legendMaxSize = legendMaxSize;
    }

    public void setLegendPadding(int left, int top, int right, int bottom) {
        legendPadding[0] = left;
        legendPadding[1] = top;
        legendPadding[2] = right;
        legendPadding[3] = bottom;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeftOffset = left;
        extraTopOffset = top;
        extraRightOffset = right;
        extraBottomOffset = bottom;
    }

    public float getExtraLeftOffset() {
        return extraLeftOffset;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeftOffset = offset;
    }

    public float getExtraTopOffset() {
        return extraTopOffset;
    }

    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    public float getExtraRightOffset() {
        return extraRightOffset;
    }

    public void setExtraRightOffset(float offset) {
        extraRightOffset = offset;
    }

    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    /** Highlights the first entry at x in the given data set; a negative index clears it. */
    public void highlightValue(float x, int dataSetIndex) {
        highlight = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount()) {
            List<? extends Entry> entries = data.getDataSets().get(dataSetIndex).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getX() == x) {
                    highlight = new Highlight(dataSetIndex, i);
                    break;
                }
            }
        }
        invalidate();
    }

    public Highlight getHighlighted() {
        return highlight;
    }

    protected boolean isEmpty() {
        return data == null || data.getEntryCount() == 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        RectF content = new RectF(
                getPaddingLeft() + Utils.convertDpToPixel(extraLeftOffset),
                getPaddingTop() + Utils.convertDpToPixel(extraTopOffset),
                getWidth() - getPaddingRight() - Utils.convertDpToPixel(extraRightOffset),
                getHeight() - getPaddingBottom() - Utils.convertDpToPixel(extraBottomOffset));
        if (legend.isEnabled()) {
            drawLegend(canvas, content);
        }
        drawChart(canvas, content);
        if (!description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        // A highlighted entry only gets the marker in this stub. MPAndroidChart also draws the
        // highlight itself, a shaded bar or crosshair lines, whether or not a marker is set.
        Entry entry = getHighlightedEntry();
        if (entry != null && marker != null) {
            PointF point = getEntryPosition(highlight.getDataSetIndex(), highlight.getEntryIndex());
            if (point != null) {
                marker.refreshContent(entry, highlight);
                marker.draw(canvas, point.x, point.y);
            }
        }
    }

    private Entry getHighlightedEntry() {
        if (highlight == null || data == null || highlight.getDataSetIndex() >= data.getDataSetCount()) {
            return null;
        }
        List<? extends Entry> entries = data.getDataSets().get(highlight.getDataSetIndex()).getEntries();
        return highlight.getEntryIndex() < entries.size() ? entries.get(highlight.getEntryIndex()) : null;
    }

    /** Draws the data inside the content area that the legend left. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    /** Where the given entry was last drawn, or null if it was not drawn. */
    protected abstract PointF getEntryPosition(int dataSetIndex, int entryIndex);

    /** The highlight for a tap at the point: by default the nearest drawn entry within 40dp. */
    protected Highlight getHighlightAt(float x, float y) {
        // This stub picks by straight-line distance to the drawn point, within 40dp.
        // MPAndroidChart first picks the entries closest in x, then the nearest of those, within a
        // maximum highlight distance of 500dp by default.
        Highlight nearest = null;
        float best = Utils.convertDpToPixel(40f);
        for (int set = 0; set < data.getDataSetCount(); set++) {
            int count = data.getDataSets().get(set).getEntries().size();
            for (int i = 0; i < count; i++) {
                PointF point = getEntryPosition(set, i);
                if (point != null) {
                    float distance = (float) Math.hypot(point.x - x, point.y - y);
                    if (distance < best) {
                        best = distance;
                        nearest = new Highlight(set, i);
                    }
                }
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are the only gesture handled here. MPAndroidChart's bar and line charts also drag,
        // pinch-zoom and double-tap-zoom by default.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private boolean onTapped(MotionEvent e) {
        if (onChartGestureListener != null && onChartGestureListener.onChartSingleTapped(e)) {
            return true;
        }
        if (highlightPerTapEnabled && !isEmpty()) {
            // Tapping the entry that is already highlighted keeps it highlighted here.
            // MPAndroidChart clears the highlight on such a second tap.
            highlight = getHighlightAt(e.getX(), e.getY());
            invalidate();
            return true;
        }
        return false;
    }

    /** One entry per data set, or the data set's own legend entries when it has them. */
    protected List<LegendData> getLegendEntries() {
        List<LegendData> entries = new ArrayList<>();
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLegendData() != null) {
                entries.addAll(set.getLegendData());
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                entries.add(new LegendData(set.getLabel(), set.getColor()));
            }
        }
        return entries;
    }

    private void drawLegend(Canvas canvas, RectF content) {
        List<LegendData> entries = getLegendEntries();
        if (entries.isEmpty()) {
            return;
        }
        textPaint.setTypeface(legend.getTypeface());
        float box = Utils.convertDpToPixel(8f);
        float gap = Utils.convertDpToPixel(6f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = Math.max(box, metrics.descent - metrics.ascent) + gap;
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float maxWidth = content.width() * legendMaxSize;
        List<List<LegendData>> rows = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        float widest = 0f;
        for (LegendData entry : entries) {
            float width = box + gap + textPaint.measureText(entry.getLabel()) + 2 * gap;
            widest = Math.max(widest, Math.min(width, maxWidth));
            int last = rows.size() - 1;
            if (!vertical && last >= 0 && rowWidths.get(last) + width <= maxWidth) {
                rows.get(last).add(entry);
                rowWidths.set(last, rowWidths.get(last) + width);
            } else {
                List<LegendData> row = new ArrayList<>();
                row.add(entry);
                rows.add(row);
                rowWidths.add(width);
            }
        }
        float blockWidth = vertical ? widest : maxWidth;
        float blockHeight = Math.min(rows.size() * lineHeight, vertical ? content.height() : content.height() * legendMaxSize);
        float left;
        float top;
        if (vertical) {
            boolean right = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
            left = right ? content.right - legendPadding[2] - blockWidth : content.left + legendPadding[0];
            if (right) {
                content.right = left - legendPadding[0];
            } else {
                content.left = left + blockWidth + legendPadding[2];
            }
            top = alignVertically(content, blockHeight);
        } else {
            boolean atTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
            top = atTop ? content.top + legendPadding[1] : content.bottom - legendPadding[3] - blockHeight;
            if (atTop) {
                content.top = top + blockHeight + legendPadding[3];
            } else {
                content.bottom = top - legendPadding[1];
            }
            left = content.left;
        }
        canvas.save();
        canvas.clipRect(left, top, left + (vertical ? blockWidth : content.width()), top + blockHeight);
        float y = top - (vertical ? legend.getLegendScrollY() : 0f);
        for (int r = 0; r < rows.size(); r++) {
            float x = vertical ? left : alignHorizontally(left, content.width(), rowWidths.get(r));
            for (LegendData entry : rows.get(r)) {
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(entry.getColor());
                float boxTop = y + (lineHeight - gap - box) / 2f;
                canvas.drawRect(x, boxTop, x + box, boxTop + box, shapePaint);
                canvas.drawText(entry.getLabel(), x + box + gap, y - metrics.ascent, textPaint);
                x += box + gap + textPaint.measureText(entry.getLabel()) + 2 * gap;
            }
            y += lineHeight;
        }
        canvas.restore();
    }

    private float alignVertically(RectF content, float blockHeight) {
        switch (legend.getVerticalAlignment()) {
            case TOP:
                return content.top + legendPadding[1];
            case CENTER:
                return content.centerY() - blockHeight / 2f;
            default:
                return content.bottom - legendPadding[3] - blockHeight;
        }
    }

    private float alignHorizontally(float left, float width, float rowWidth) {
        switch (legend.getHorizontalAlignment()) {
            case CENTER:
                return left + (width - rowWidth) / 2f;
            case RIGHT:
                return left + width - rowWidth - legendPadding[2];
            default:
                return left + legendPadding[0];
        }
    }
}

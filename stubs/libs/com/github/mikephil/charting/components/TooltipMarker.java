// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * A rounded bubble of text lines with an arrow pointing at the drawn point. It sits above the
 * point when there is room, else below, and is kept inside the view's width. Subclasses set the
 * text in refreshContent; text offsets and text size are in dp, the arrow height in pixels.
 */
public class TooltipMarker implements IMarker {

    private final View view;
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();
    private final RectF bubble = new RectF();
    private final Rect textOffsets = new Rect();
    private int arrowHeight;
    private String tooltipText;

    public TooltipMarker(View view) {
        this.view = view;
        bubblePaint.setColor(Color.parseColor("#D0000000"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(Utils.convertDpToPixel(12f));
        arrowHeight = (int) Utils.convertDpToPixel(8f);
        setTextOffsets(8, 8, 8, 8);
    }

    public void setArrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;
    }

    public void setTextOffsets(int left, int top, int right, int bottom) {
        textOffsets.set((int) Utils.convertDpToPixel(left), (int) Utils.convertDpToPixel(top),
                (int) Utils.convertDpToPixel(right), (int) Utils.convertDpToPixel(bottom));
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(Utils.convertDpToPixel(textSize));
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public void setTooltipColor(int color) {
        bubblePaint.setColor(color);
    }

    public void setTooltipText(String text) {
        tooltipText = text;
    }

    public String getTooltipText() {
        return tooltipText;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        if (tooltipText == null || tooltipText.isEmpty()) {
            return;
        }
        String[] lines = tooltipText.split("\n");
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float textWidth = 0f;
        for (String line : lines) {
            textWidth = Math.max(textWidth, textPaint.measureText(line));
        }
        float width = textWidth + textOffsets.left + textOffsets.right;
        float height = lines.length * lineHeight + textOffsets.top + textOffsets.bottom;
        float left = Math.max(0f, Math.min(posX - width / 2f, view.getWidth() - width));
        boolean above = posY - arrowHeight - height >= 0f;
        float top = above ? posY - arrowHeight - height : posY + arrowHeight;
        bubble.set(left, top, left + width, top + height);
        float radius = Utils.convertDpToPixel(4f);
        canvas.drawRoundRect(bubble, radius, radius, bubblePaint);

        float arrowX = Math.max(bubble.left + radius + arrowHeight, Math.min(posX, bubble.right - radius - arrowHeight));
        float baseY = above ? bubble.bottom : bubble.top;
        arrowPath.reset();
        arrowPath.moveTo(posX, posY);
        arrowPath.lineTo(arrowX - arrowHeight, baseY);
        arrowPath.lineTo(arrowX + arrowHeight, baseY);
        arrowPath.close();
        canvas.drawPath(arrowPath, bubblePaint);

        float baseline = bubble.top + textOffsets.top - metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, bubble.left + textOffsets.left, baseline, textPaint);
            baseline += lineHeight;
        }
    }
}

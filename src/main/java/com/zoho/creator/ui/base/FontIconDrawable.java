/*
 * Draws an icon-font string as a Drawable in a given color, with its size given in dp and optional
 * padding. The constructors set up the text paint and measure the glyph to get the intrinsic size,
 * and draw then places the text baseline within the bounds. Constructors that take a font file use
 * a layout that centers the glyph by gravity inside the padded bounds. The plain constructor uses
 * a bottom-anchored layout that follows right-to-left direction.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;

public class FontIconDrawable extends Drawable {
    private Paint drawablePaint = new TextPaint();

    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private Context context;

    private String iconCode;
    private float mTextSize;
    private int topPadding = 0, leftPadding = 0, rightPadding = 0, bottomPadding = 0;

    /**
     * Gap in pixels between the bottom edge of the bounds and the text baseline in the
     * bottom-anchored layout. It is 1 dp or 4.5 dp depending on the constructor.
     */
    private int bottomThreshHoldValue;

    public FontIconDrawable(Context context, String icon, int size, int color) {
        this.context = context;
        iconCode = icon;
        mTextSize =  ZCBaseUtil.dp2px(((int)(size/1.0f)), context);

        bottomThreshHoldValue = ZCBaseUtil.dp2px(1, context);
        drawablePaint.setTypeface(TypefaceManager.getInstance().getFontIconTypeface(context));
        drawablePaint.setStyle(Paint.Style.FILL);
        drawablePaint.setTextAlign(Paint.Align.CENTER);
        drawablePaint.setColor(color);
        drawablePaint.setAntiAlias(true);
        drawablePaint.setTextSize(mTextSize);

        // Adding 0.5 before the cast rounds the measured width to the nearest pixel, so 23.6
        // becomes 24.
        mIntrinsicWidth = (int) (drawablePaint.measureText(icon, 0,icon.length()) + 0.5);
        // Height here is the font's recommended line spacing, not the glyph's own bounds.
        mIntrinsicHeight = drawablePaint.getFontMetricsInt(null);
    }

    public FontIconDrawable(Context context, String fontFile,String icon, int size, int color, int gravity) {

        this.context = context;
        iconCode = icon;
        mTextSize =  ZCBaseUtil.dp2px(((int)(size/1.0f)), context);
        this.gravity = gravity;

        bottomThreshHoldValue = ZCBaseUtil.dp2px(4.5f, context);
        drawablePaint.setTypeface(TypefaceManager.getFontIconTypeFaceForTTFFile(context, fontFile));
        drawablePaint.setStyle(Paint.Style.FILL);
        drawablePaint.setTextAlign(Paint.Align.CENTER);
        drawablePaint.setColor(color);
        drawablePaint.setAntiAlias(true);
        drawablePaint.setTextSize(mTextSize);

        mIntrinsicWidth = (int) (drawablePaint.measureText(icon, 0,icon.length()) + 0.5);

        Rect r = new Rect();
        drawablePaint.getTextBounds(icon, 0, icon.length(), r);
        // Height here is the tight bounding box of the glyph itself.
        mIntrinsicHeight = r.bottom - r.top;
        // Field initializers run before the constructor body, so this true value is not reset by
        // the declaration further down.
        isNewCodeFlow = true;
    }

    public FontIconDrawable(Context context, String fontFile,String icon, int size, int color) {
        this(context, fontFile, icon, size, color, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
 
    }

    private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    private boolean isNewCodeFlow = false;

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (isNewCodeFlow) {
            float xpadding = ((bounds.right - bounds.left) - leftPadding - rightPadding) / 2f;
            float ypadding = ((bounds.bottom - bounds.top) - topPadding - bottomPadding) / 2f;
            // Only an exact match changes the layout. CENTER_VERTICAL alone keeps the glyph at the
            // left padding, and CENTER_HORIZONTAL alone moves it to the top; the default combined
            // gravity centers both ways.
            if (gravity == Gravity.CENTER_VERTICAL) {
                xpadding = mIntrinsicWidth / 2f;
            } else if (gravity == Gravity.CENTER_HORIZONTAL) {
                ypadding = mIntrinsicHeight / 2f;
            }

            // With center-aligned text, x is the glyph's middle. For bounds 48 px high with no
            // padding, a 20 px glyph and a descent of 5, the baseline is 24 + 10 - 5 = 29.
            canvas.drawText(iconCode, bounds.left + leftPadding + xpadding, bounds.top + topPadding + ypadding + (mIntrinsicHeight / 2f) - drawablePaint.descent(), drawablePaint);
        } else {
            if (ZCBaseUtil.isRTL(context)){
                // getIntrinsicWidth already includes both paddings, so xpadding is half the glyph
                // width. In right-to-left, the glyph is offset by the right padding instead of the
                // left.
                float xpadding = (getIntrinsicWidth() - leftPadding - rightPadding) / 2f;
                canvas.drawText(iconCode, bounds.left + rightPadding + xpadding, bounds.bottom - bottomPadding - bottomThreshHoldValue, drawablePaint);
            }
            else {
                float xpadding = (getIntrinsicWidth() - leftPadding - rightPadding) / 2f;
                canvas.drawText(iconCode, bounds.left + leftPadding + xpadding, bounds.bottom - bottomPadding - bottomThreshHoldValue, drawablePaint);
            }
        }

    }

    @Override
    public void setAlpha(int alpha) {
        drawablePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawablePaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Padding set through setPadding is added to the measured glyph size.
        return mIntrinsicHeight + topPadding + bottomPadding;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth + leftPadding + rightPadding;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        leftPadding = left;
        topPadding = top;
        rightPadding = right;
        bottomPadding = bottom;
        invalidateSelf();
    }

}

/*
 * A LinearLayout with optional rounded corners, a border stroke, a maximum height, a pluggable
 * touch-intercept hook and a tintable background. setCornerRadius sets up the clipping. On API 21
 * and later the view is clipped to an outline and draw adds the border on top. On older versions
 * draw erases everything outside a rounded-rect path in an offscreen layer. Background tint state
 * is delegated to CustomViewHelper.
 */
package com.zoho.creator.ui.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.core.view.TintableBackgroundView;

public class CustomLinearLayout extends LinearLayout implements TintableBackgroundView {
    /**
     * CLEAR mode erases the pixels under whatever is drawn with it; the pre-Lollipop corner mask
     * uses it.
     */
    private static PorterDuffXfermode pdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private int borderColor;
    private int borderWidth;
    private int cornerRadius;
    private Path cornersMask;
    private CustomViewHelper customViewHelper;
    private Paint paint;
    private Paint borderPaint;
    private int maxHeight = 0;
    private OnInterceptTouchEventListener onInterceptTouchEventListener;

    public CustomLinearLayout(Context context) {
        super(context);
        this.customViewHelper = new CustomViewHelper(this);
        this.paint = new Paint(3);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public CustomLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.customViewHelper = new CustomViewHelper(this);
        this.paint = new Paint(3);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        customViewHelper.loadFromAttributes(attributeSet);
    }

    /**
     * Pre-Lollipop path: the children are drawn into a saved layer, then the inverse-filled corner
     * path clears everything outside the rounded rectangle before the layer is merged back.
     */
    public void draw(Canvas canvas) {
        if (cornerRadius > 0 && getWidth() > 0 && getHeight() > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            int saveCount = canvas.saveLayer(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            paint.setXfermode(pdMode);
            canvas.drawPath(cornersMask, paint);
            canvas.restoreToCount(saveCount);
            paint.setXfermode(null);
        } else {
            super.draw(canvas);
            // On API 21 and later, the outline has already clipped the content, so only the border
            // stroke is drawn here.
            if (cornerRadius > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                borderPaint.setColor(borderColor);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(borderWidth);
                int width = getWidth();
                int height = getHeight();
                // The border is inset by half its width so the whole stroke stays inside the view;
                // for example, width 100 and border 4 draw from 2 to 98, with corner radius
                // cornerRadius - 2.
                if (cornerRadius == width / 2 && width == height) {
                    canvas.drawOval(
                            borderWidth / 2,
                            borderWidth / 2,
                            width - (borderWidth / 2),
                            height - (borderWidth / 2),
                            borderPaint);
                } else {
                    canvas.drawRoundRect(
                            borderWidth / 2,
                            borderWidth / 2,
                            width - (borderWidth / 2),
                            height - (borderWidth / 2),
                            cornerRadius - (borderWidth / 2),
                            cornerRadius - (borderWidth / 2),
                            borderPaint);
                }
            }
        }
    }

    /**
     * A listener that returns true takes the event from the children; otherwise the normal
     * LinearLayout rule decides.
     */
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return onInterceptTouchEventListener != null &&
                onInterceptTouchEventListener.onInterceptTouchEvent(motionEvent) ?
                true :
                super.onInterceptTouchEvent(motionEvent);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * The radius takes effect only through initCorners; a value of 0 or less sets up no clipping.
     */
    public void setCornerRadius(int i) {
        cornerRadius = i;
        initCorners();
    }

    @TargetApi(value=21)
    private void initCorners() {
        if (cornerRadius > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setClipToOutline(true);
                // A square view whose radius is half its width is clipped as a circle; other views
                // are clipped as rounded rectangles.
                setOutlineProvider(new ViewOutlineProvider() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void getOutline(View view, Outline outline) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (cornerRadius == getWidth() / 2 && getWidth() == getHeight()) {
                                outline.setOval(0, 0, view.getWidth(), view.getHeight());
                            } else if (cornerRadius > 0) {
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius + 4);
                            } else {
                                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                            }
                        }
                    }
                });
            } else {
                // The mask uses the size at the time of this call and the inverse fill type, so it
                // covers only the area outside the rounded rectangle.
                cornersMask = new Path();
                cornersMask.addRoundRect(
                        new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()),
                        (float) cornerRadius,
                        (float) cornerRadius,
                        Path.Direction.CW);
                cornersMask.setFillType(Path.FillType.INVERSE_WINDING);
            }
        }
    }

    public void setBackground(Drawable drawable) {
        // The superclass constructor can call setBackground before customViewHelper is assigned,
        // so the drawable is then set without a tint.
        if (customViewHelper != null) {
            super.setBackground(this.customViewHelper.applyTintAndGetDrawable(drawable));
        } else {
            super.setBackground(drawable);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Only the size is capped and the mode is kept; for example, maxHeight 300 with AT_MOST 500
     * becomes AT_MOST 300. An UNSPECIFIED spec of size 0 is not capped, because 300 is not less
     * than 0.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeRequested = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < sizeRequested) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSupportBackgroundTintList(ColorStateList colorStateList) {
        this.customViewHelper.setTintColor(colorStateList);
    }

    public ColorStateList getSupportBackgroundTintList() {
        return this.customViewHelper.getTintColor();
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        this.customViewHelper.setTintMode(mode);
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return this.customViewHelper.getTintMode();
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener onInterceptTouchEventListener) {
        this.onInterceptTouchEventListener = onInterceptTouchEventListener;
    }
}

package com.zoho.creator.ui.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that takes its typeface from TypefaceManager (the application's font and a
 * ZCCustomTextStyle), can show a font icon, and can keep its text size when the user's font scale
 * changes (fixed font size).
 */
public class ZCCustomTextView extends AppCompatTextView {

    private TextStyle textStyle = ZCCustomTextStyle.NORMAL;
    // A fixed size is given in dp and is left alone by ZCBaseUtil.updateFontSize.
    private boolean isFixedFontSize = false;
    private boolean isFontIcon = false;

    private Drawable foregroundDrawable;
    private int foregroundGravity = Gravity.NO_GRAVITY;
    private final Rect foregroundContainer = new Rect();
    private final Rect foregroundBounds = new Rect();

    public ZCCustomTextView(Context context) {
        super(context);
        init(null);
    }

    public ZCCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZCCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TextStyle style = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ZCCustomTextView);
            style = extractTextStyle(a.getString(R.styleable.ZCCustomTextView_zcTextStyle));
            isFixedFontSize = a.getBoolean(R.styleable.ZCCustomTextView_zcFixedFontSize, false);
            isFontIcon = a.getBoolean(R.styleable.ZCCustomTextView_zcFontIcon, false);
            a.recycle();
        }
        if (style != null) {
            textStyle = style;
        }
        applyTypeface();
    }

    /**
     * The style a custom view's zcTextStyle attribute names, or null.
     */
    static TextStyle readTextStyle(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZCCustomTextView);
        TextStyle style = extractTextStyle(a.getString(R.styleable.ZCCustomTextView_zcTextStyle));
        a.recycle();
        return style;
    }

    /**
     * Asks the extractors registered with TypefaceManager, then ZCCustomTextStyleExtractor, for the
     * style of that name; null when none knows it.
     */
    static TextStyle extractTextStyle(String styleName) {
        if (styleName == null) {
            return null;
        }
        for (TextStyleExtractor extractor : TypefaceManager.getInstance().getTextStyleExtractors()) {
            TextStyle style = extractor.extractTextStyle(styleName);
            if (style != null) {
                return style;
            }
        }
        return ZCCustomTextStyleExtractor.getInstance().extractTextStyle(styleName);
    }

    private void applyTypeface() {
        if (isFontIcon) {
            TypefaceManager.getInstance().applyFontIconTypeface(this);
        } else {
            TypefaceManager.getInstance().applyTypeface(this, textStyle);
        }
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        applyTypeface();
    }

    public boolean isFixedFontSize() {
        return isFixedFontSize;
    }

    public void setIsFixedFontSize(boolean isFixedFontSize) {
        this.isFixedFontSize = isFixedFontSize;
    }

    public boolean isFontIcon() {
        return isFontIcon;
    }

    public void setFontIcon(boolean isFontIcon) {
        this.isFontIcon = isFontIcon;
        applyTypeface();
    }

    @Override
    public void setTextSize(int unit, float size) {
        // A fixed size does not follow the user's font scale.
        super.setTextSize(isFixedFontSize && unit == TypedValue.COMPLEX_UNIT_SP ? TypedValue.COMPLEX_UNIT_DIP : unit, size);
    }

    /**
     * Draws the drawable over the text at its intrinsic size, placed in the view by the gravity
     * (for example a badge at the top right); null removes it.
     */
    public void setSupportForegroundDrawable(Drawable drawable, int gravity) {
        foregroundDrawable = drawable;
        foregroundGravity = gravity;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foregroundDrawable != null) {
            foregroundContainer.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            Gravity.apply(foregroundGravity, Math.max(foregroundDrawable.getIntrinsicWidth(), 0), Math.max(foregroundDrawable.getIntrinsicHeight(), 0),
                    foregroundContainer, foregroundBounds, getLayoutDirection());
            foregroundDrawable.setBounds(foregroundBounds);
            foregroundDrawable.draw(canvas);
        }
    }
}

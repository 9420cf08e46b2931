package com.zoho.creator.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.zoho.creator.ui.base.theme.ContextExtensionsKt;
import com.zoho.creator.ui.base.theme.ZCAndroidTheme;

/**
 * Edit text that takes its typeface from TypefaceManager like ZCCustomTextView and draws its cursor
 * in the application's theme colour.
 */
public class ZCCustomEditText extends AppCompatEditText {

    public ZCCustomEditText(Context context) {
        super(context);
        init(null);
    }

    public ZCCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZCCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TextStyle style = ZCCustomTextView.readTextStyle(getContext(), attrs);
        setTextStyle(style != null ? style : ZCCustomTextStyle.NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextCursorDrawable(getCursorDrawable(getContext()));
        }
    }

    /**
     * The text, never null (an empty text before any is set).
     */
    @NonNull
    @Override
    public Editable getText() {
        Editable text = super.getText();
        return text != null ? text : Editable.Factory.getInstance().newEditable("");
    }

    public void setTextStyle(TextStyle textStyle) {
        TypefaceManager.getInstance().applyTypeface(this, textStyle);
    }

    public void setTextCursorColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextCursorDrawable(getCursorDrawable(getContext(), color));
        }
    }

    /** A 2dp wide cursor in the theme colour of the context. */
    public static Drawable getCursorDrawable(Context context) {
        ZCAndroidTheme theme = ContextExtensionsKt.getZCAndroidTheme(context);
        return getCursorDrawable(context, theme != null ? theme.getColorPrimaryForText() : ZCBaseUtil.getThemeColor(context));
    }

    private static Drawable getCursorDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setSize(ZCBaseUtil.dp2px(2, context), 0);
        return drawable;
    }
}

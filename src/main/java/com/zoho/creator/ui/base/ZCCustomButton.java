/*
 * Every constructor runs init. init reads a text style from the XML attributes through
 * ZCCustomTextView.readTextStyle and applies it through TypefaceManager, and setTextStyle can
 * replace it later.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button that takes its typeface from TypefaceManager like ZCCustomTextView.
 */
public class ZCCustomButton extends AppCompatButton {

    public ZCCustomButton(Context context) {
        super(context);
        init(null);
    }

    public ZCCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZCCustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TextStyle style = ZCCustomTextView.readTextStyle(getContext(), attrs);
        // When no style is read, a button falls back to semi-bold, where ZCCustomEditText falls
        // back to NORMAL.
        setTextStyle(style != null ? style : ZCCustomTextStyle.SEMI_BOLD);
    }

    public void setTextStyle(TextStyle textStyle) {
        TypefaceManager.getInstance().applyTypeface(this, textStyle);
    }
}

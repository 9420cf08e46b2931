/*
 * Builds its own children in the constructor: a hidden icon view above a centred label, stacked
 * vertically and centred in the item. setIcon toggles the icon's visibility, and getTextView
 * exposes the label for styling. The data object set through setDataObj is what both getData and
 * getDataObj return, and a click reports the item itself so the listener can read it.
 */
package com.zoho.creator.customviews.customrecyclerview.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem;

/**
 * One action of a swipe menu: an optional icon above a label, carrying a data object that tells
 * the click handler which action it is.
 */
public class SwipeMenuItemImpl extends LinearLayout implements SwipeMenuItem<Object> {
    private final ImageView iconView;
    private final TextView textView;
    /**
     * Null until setDataObj is called; nothing here clears it.
     */
    private Object dataObj;

    public SwipeMenuItemImpl(Context context) {
        this(context, null);
    }

    public SwipeMenuItemImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        // Starts hidden so that a text-only item reserves no space for the icon.
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTextView() {
        return textView;
    }

    /** A null icon hides the icon view. */
    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    public Object getDataObj() {
        return dataObj;
    }

    public void setDataObj(Object dataObj) {
        this.dataObj = dataObj;
    }

    @Override
    public Object getData() {
        return dataObj;
    }

    @Override
    public void registerOnClickListener(final ItemClickListener listener) {
        // A null listener removes the click handler; otherwise a click calls the listener with
        // this item rather than with the clicked view.
        setOnClickListener(listener == null ? null : (View.OnClickListener) v -> listener.onItemClick(this));
    }
}

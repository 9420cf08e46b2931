/*
 * Overrides only measurement. When expanded, the list measures with an AT_MOST height too large to
 * limit it, so every row adds to its height, and that height is written into its layout params;
 * otherwise it measures like any list. setExpanded requests no layout, so a change shows at the
 * next measure pass.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that, once expanded, takes the height of all its rows, so it can sit inside a scrolling
 * form without a scroll of its own.
 */
public class ExpandableHeightListViewConditions extends ListView {

    private boolean expanded = false;

    public ExpandableHeightListViewConditions(Context context) {
        super(context);
    }

    public ExpandableHeightListViewConditions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest height a measure spec can carry, so every row is measured and laid out.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // getLayoutParams is null until the list is in a parent, so expanded measurement
            // expects one.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * Called with each motion event ahead of the children; its boolean is the layout's intercept
 * answer.
 */
package com.zoho.creator.ui.base;

import android.view.MotionEvent;

/**
 * Decides, before the children of a CustomLinearLayout see a touch, whether the layout keeps it.
 */
public interface OnInterceptTouchEventListener {

    boolean onInterceptTouchEvent(MotionEvent event);
}

/*
 * Vertical scroll container that, when isNeedToAvoidHorizontalScroll is set, stops intercepting a
 * gesture once its sideways travel passes the touch slop, so children can take horizontal swipes.
 * It also forwards every scroll position change to an optional listener.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.core.widget.NestedScrollView
import kotlin.math.abs

class CustomNestedScrollView : NestedScrollView {

    private var downX = 0f
    /**
     * Recomputed on each move from downX, so it falls back to false if the finger returns within
     * the slop.
     */
    private var isHorizontalSwipeDetected = false

    var isNeedToAvoidHorizontalScroll = false

    var onScrollListener: OnScrollListener? = null

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    private var mTouchSlop: Int = 0

    private fun initialize(context: Context) {
        // Runs in each constructor body, after property initializers, so the 0 default does not
        // overwrite the slop read here.
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) : Boolean {
        return if(isNeedToAvoidHorizontalScroll) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    isHorizontalSwipeDetected = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Only horizontal distance counts. With a slop of 8, a down at x=100 and a
                    // move at x=110 give 10 > 8, so the gesture goes to the children even if it
                    // also moves vertically.
                    val xDiff = abs(ev.x - downX)
                    isHorizontalSwipeDetected = xDiff > mTouchSlop
                }
            }
            // Leave horizontal swipes to the children
            if (!isHorizontalSwipeDetected) super.onInterceptTouchEvent(ev) else false
        }
        else {
            super.onInterceptTouchEvent(ev)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if(onScrollListener != null) {
            onScrollListener?.onScrollChanged(l, t, oldl, oldt)
        }
    }

    interface OnScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}

/*
 * The scroll position is held at the threshold in two places: after every layout and on every
 * scroll change. Because of that, listeners only ever see positions at or past the threshold.
 * Scroll state comes only from touches on this view. Each listener is optional and set by its own
 * setter, and a later set replaces the earlier one.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.HorizontalScrollView

/**
 * A horizontal scroll view for wide report layouts (the table view, the calendar's day view). It
 * keeps the scroll at or past a threshold the client gives (the table hides its check box column
 * that way), reports scroll changes and lets a client draw over its content. While the day view
 * picks the time range of a new event, touches are left to the content.
 */
class CustomHorizontalScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    /**
     * With no controller the threshold is 0, so nothing is clamped beyond the view's own limits.
     */
    private var scrollController: OnHorizontalScrollController? = null
    private var scrollListener: onScrollListener? = null
    private var dispatchDrawListener: HorizontalScrollDispatchDrawListner? = null
    private var dayviewAddEventListener: CustomScrollView.DayviewAddEventListener? = null
    /**
     * The last state sent to the listener, so it is told only when the state changes.
     */
    private var scrollState = SCROLL_STATE_IDLE

    /**
     * Gives the smallest horizontal scroll position allowed.
     */
    interface OnHorizontalScrollController {
        /**
         * Measured in the same pixels as scrollX.
         */
        val horizontalScrollThresholdValue: Int
    }

    /** A scrolling child that tells whether a touch that starts on it may be passed on. */
    interface TwoWayChildScrollController {
        fun canDispatchTouchEvent(dX: Float, fromStart: Boolean, dY: Float, fromFirstRow: Boolean): Boolean
        fun getView(): ViewGroup
    }

    interface onScrollListener {
        fun onScrollStateChanged(scrollState: Int)
        fun onScrollChange(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    /**
     * Draws over the scrolled content, after the children are drawn.
     */
    interface HorizontalScrollDispatchDrawListner {
        fun onHorizontalScrollDispatchDraw(canvas: Canvas)
    }

    fun setHorizontalScrollController(controller: OnHorizontalScrollController?) {
        scrollController = controller
    }

    fun setOnScrollListener(listener: onScrollListener?) {
        scrollListener = listener
    }

    fun setHorizontalScrollDispatchDrawListener(listener: HorizontalScrollDispatchDrawListner?) {
        dispatchDrawListener = listener
    }

    fun setDayviewAddEventListener(listener: CustomScrollView.DayviewAddEventListener?) {
        dayviewAddEventListener = listener
    }

    private fun getThreshold(): Int {
        return scrollController?.horizontalScrollThresholdValue ?: 0
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val threshold = getThreshold()
        // Layout can leave scrollX below the threshold, since a first layout starts at 0. With a
        // threshold of 48 and scrollX 0, the view jumps to 48 here.
        if (scrollX < threshold) {
            scrollTo(threshold, scrollY)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        val threshold = getThreshold()
        if (l < threshold) {
            // scrollTo calls onScrollChanged again with l equal to the threshold, and that call
            // notifies the listener. The return keeps the below-threshold position from being
            // reported at all.
            scrollTo(threshold, t)
            return
        }
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.onScrollChange(l, t, oldl, oldt)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dayviewAddEventListener?.isAddEventMode() == true) {
            // Not calling super means the scroll view never takes the drag from its child while an
            // event's time range is being picked.
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Only two states exist; a fling that goes on after the finger lifts is already
            // reported as idle.
            MotionEvent.ACTION_MOVE -> setScrollState(SCROLL_STATE_TOUCH_SCROLL)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setScrollState(SCROLL_STATE_IDLE)
        }
        return super.onTouchEvent(ev)
    }

    private fun setScrollState(state: Int) {
        if (scrollState != state) {
            scrollState = state
            scrollListener?.onScrollStateChanged(state)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after super, so the listener's drawing sits on top of the children.
        dispatchDrawListener?.onHorizontalScrollDispatchDraw(canvas)
    }

    companion object {
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_TOUCH_SCROLL = 1
    }
}

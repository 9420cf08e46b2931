/*
 * Lets a WebView that sits anywhere inside a NestedScrollView keep a drag to itself until its own
 * vertical scrolling runs out, then pass the rest of the gesture to that ancestor.
 * dispatchTouchEvent finds the ancestor through hasNestedScrollParent and blocks its interception
 * on ACTION_DOWN. onOverScrolled reports each over-scroll to scrollListener and, on vertical
 * clamping, sets isYAxisClamped and lifts the block, after which the next onTouchEvent turns its
 * event into a cancel. resetAndFinishTouch drops the cached ancestor so that a later check walks
 * the parent chain again.
 */
package com.zoho.creator.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.webkit.WebView

import androidx.core.widget.NestedScrollView

class ZCCustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {
    /**
     * Raised by onOverScrolled and consumed by the very next onTouchEvent. It is also cleared on
     * ACTION_DOWN, so a flag left over from an earlier gesture cannot cancel a new one.
     */
    private var isYAxisClamped = false
    private var nestedScrollParent: ViewParent? = null
    /**
     * True once the ancestor walk has run; while it stays true, hasNestedScrollParent answers from
     * nestedScrollParent without walking again.
     */
    private var isNestedParentSearchTriggered = false
    var scrollListener: WebViewScrollListener? = null

    fun interface WebViewScrollListener {
        fun onScroll(
            contentWidth: Int,
            contentHeight: Int,
            xScrolled: Boolean,
            yScrolled: Boolean
        )
    }

    fun setInitialLoadingFinished(hasLoaded: Boolean) {
    }

    override fun onOverScrolled(
        contentWidth: Int,
        contentHeight: Int,
        xScrolled: Boolean,
        yScrolled: Boolean
    ) {
        scrollListener?.onScroll(contentWidth, contentHeight, xScrolled, yScrolled)

        // When vertical scrolling is clamped (yScrolled=true), stop blocking
        // the parent NestedScrollView so it can take over the drag
        if (yScrolled && hasNestedScrollParent()) {
            isYAxisClamped = true
            resetAndFinishTouch()
        }
        super.onOverScrolled(contentWidth, contentHeight, xScrolled, yScrolled)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Inside a NestedScrollView, keep the parent from intercepting
        // touch events until the gesture ends
        if (hasNestedScrollParent()) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    isYAxisClamped = false
                    // The !! holds because hasNestedScrollParent just returned true, and it only
                    // does so with nestedScrollParent set.
                    nestedScrollParent!!.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    resetAndFinishTouch()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // If the embedded WebView is clamped and cannot scroll:
        // Handoff touch by marking the gesture as cancelled so the remaining
        // drag events go to the parent NestedScrollView
        if (isYAxisClamped) {
            // Returning false without calling super leaves this event unconsumed, and clearing the
            // flag limits the rewrite to a single event.
            event.action = MotionEvent.ACTION_CANCEL
            isYAxisClamped = false
            return false
        }
        return super.onTouchEvent(event)
    }

    private fun resetAndFinishTouch() {
        isNestedParentSearchTriggered = false
        nestedScrollParent?.requestDisallowInterceptTouchEvent(false)
        nestedScrollParent = null
    }

    private fun hasNestedScrollParent(): Boolean {
        if (isNestedParentSearchTriggered) {
            return nestedScrollParent != null
        }
        isNestedParentSearchTriggered = true

        var currentParent = parent
        while (currentParent != null) {
            if (currentParent is NestedScrollView) {
                nestedScrollParent = currentParent
                return true
            }
            currentParent = currentParent.getParent()
        }
        return false
    }
}

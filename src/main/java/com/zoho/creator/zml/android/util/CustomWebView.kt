package com.zoho.creator.zml.android.util

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.webkit.WebView
import androidx.core.widget.NestedScrollView

class CustomWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr), IView {

    /**
     * Listener notified from `onOverScrolled` with the scroll position and clamp state.
     */
    interface WebViewScrollListener {
        fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean)
    }

    var scrollListener: WebViewScrollListener? = null

    interface JSEvaluationListener {
        fun onJSEvaluationFinished(result: String?)
    }
    /**
     * Below KitKat nothing is evaluated, and the listener is never called.
     */
    fun evaluateJS(jsCall: String, listener: JSEvaluationListener?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(jsCall) { result ->
                listener?.onJSEvaluationFinished(result)
            }
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        scrollListener?.onScroll(scrollX, scrollY, clampedX, clampedY)

        // Handle case for WebView is inside parents scroll view, when user scroll above it and try
        // to scroll to point not allowed in Scroll view it should scroll the parent else skip the event
        if (clampedY && hasNestedScrollParent()) {
            isYAxisClamped = true
            resetAndFinishTouch()
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    private var isNestedParentSearchTriggered = false

    private var isYAxisClamped = false

    private var nestedScrollParent: ViewParent? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (hasNestedScrollParent()) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Setting false when URL is clicked the Y scrolling not be allowed.
                    isYAxisClamped = false
                    // This stops the parent from taking the gesture until the WebView clamps or
                    // the touch ends.
                    nestedScrollParent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    resetAndFinishTouch()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The first touch event after a clamp is turned into a cancel and not consumed, so the
        // parent can take over the scroll.
        if (isYAxisClamped) {
            // Cancel the event to stop processing
            event.action = MotionEvent.ACTION_CANCEL
            isYAxisClamped = false
            return false
        }
        return super.onTouchEvent(event)
    }

    /** Resets state and restores WebView touch handling. */
    private fun resetAndFinishTouch() {
        // Clearing the search flag makes the next gesture look for the parent again, since the
        // view may have been re-parented.
        isNestedParentSearchTriggered = false
        nestedScrollParent?.requestDisallowInterceptTouchEvent(false)
        nestedScrollParent = null
    }

    /**
     * The result is cached until the next reset. Only the nearest NestedScrollView ancestor is
     * recorded.
     */
    private fun hasNestedScrollParent(): Boolean {
        return if (isNestedParentSearchTriggered) {
            nestedScrollParent != null
        } else {
            isNestedParentSearchTriggered = true
            var current: ViewParent? = parent
            while (current != null) {
                if (current is NestedScrollView) {
                    nestedScrollParent = current
                    return true
                }
                current = current.parent
            }
            false
        }
    }

    var isInitialLoadingFinished = false
}

/*
 * Adds one dispatch-draw hook to NestedScrollView; the listener is called with this view and the
 * same canvas.
 */
package com.zoho.creator.customviews

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import com.zoho.creator.customviews.interfaces.OnDispatchDrawListener

/**
 * A NestedScrollView that lets a listener draw over its children after each draw.
 */
class CustomNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NestedScrollView(context, attrs) {

    private var onDispatchDrawListener: OnDispatchDrawListener? = null

    fun setOnDispatchDrawListener(listener: OnDispatchDrawListener?) {
        onDispatchDrawListener = listener
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Calling the listener after super puts its drawing above the children; setting the
        // listener to null removes the hook.
        super.dispatchDraw(canvas)
        onDispatchDrawListener?.onDispatchDraw(this, canvas)
    }
}

/*
 * Reduces a touch to the midpoint and the spacing of its first two pointers.
 */
package com.zoho.creator.ar.ui

import android.view.MotionEvent
import com.google.android.filament.utils.Float2
import kotlin.math.hypot

/**
 * The first one or two pointers of a touch, with y counted up from the bottom of a view of the
 * given height; with one pointer both points are that pointer.
 */
internal class TouchData(event: MotionEvent, height: Int) {

    private val first = Float2(event.getX(0), height - event.getY(0))
    /**
     * With one pointer the separation is 0 and the midpoint is that pointer. For example, a view
     * height of 1000 and a touch at y 100 give y 900.
     */
    private val second = if (event.pointerCount > 1) Float2(event.getX(1), height - event.getY(1)) else first

    fun getMidpoint(): Float2 = Float2((first.x + second.x) / 2f, (first.y + second.y) / 2f)

    fun getSeparation(): Float = hypot(first.x - second.x, first.y - second.y)

    /**
     * Truncates toward zero.
     */
    fun getX(): Int = getMidpoint().x.toInt()

    fun getY(): Int = getMidpoint().y.toInt()
}

/*
 * Holds the length factor and colour that every gauge indicator shares. Subclasses supply only the
 * drawing for a given angle, centre and length.
 */
package com.zoho.creator.zml.android.ui.gauge

import android.graphics.Canvas
import android.graphics.Color

/**
 * Something drawn on a circle gauge at the progress angle. Its length is indicatorHeight times
 * the gauge radius.
 */
abstract class BaseIndicator {

    /**
     * Default factor 0.65: on a gauge of radius 200 the indicator is 130 long.
     */
    private var height = 0.65f

    /**
     * Subclasses read this when drawing; only setIndicatorColor changes it.
     */
    protected var color: Int = Color.BLACK
        private set

    val indicatorHeight: Float
        get() = height

    fun setIndicatorHeight(indicatorHeight: Float) {
        height = indicatorHeight
    }

    fun setIndicatorColor(indicatorColor: Int) {
        color = indicatorColor
    }

    abstract fun drawIndicator(canvas: Canvas, angle: Float, centerX: Float, centerY: Float, length: Float)
}

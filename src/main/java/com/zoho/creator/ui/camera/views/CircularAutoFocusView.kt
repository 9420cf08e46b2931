/*
 * Draws a tap-focus indicator as an outlined outer circle around a filled inner circle at a chosen
 * point. setHaveTouch switches drawing on or off and places the circles. setOutterCircleRadius
 * then resizes the outer ring and derives the inner radius from it, so moving the outer radius
 * from its initial value to its final value grows the inner disc from its initial value to its
 * final value.
 */
package com.zoho.creator.ui.camera.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircularAutoFocusView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    internal var x: Float = 0.toFloat()
    internal var y: Float = 0.toFloat()

    private val paint = Paint()
    private val fillPaint: Paint
    private var haveTouch = false
    private var outterCircleRadius: Float = 0.toFloat()
    private val scale: Float
    private var innerCircleRadius: Float = 0.toFloat()

    @JvmField
    var initialRadiusOuterCircle: Float = 0.toFloat()
    protected var initialRadiusInnerCircle: Float = 0.toFloat()
    @JvmField
    var finalRadiusOuterCircle: Float = 0.toFloat()
    protected var finalRadiusInnerCircle: Float = 0.toFloat()


    init {
        paint.color = Color.parseColor("#4Dffffff")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.isAntiAlias = true
        haveTouch = false

        fillPaint = Paint()
        fillPaint.color = Color.parseColor("#4Dffffff")
        fillPaint.style = Paint.Style.FILL_AND_STROKE
        fillPaint.isAntiAlias = true

        scale = getContext().resources.displayMetrics.density
        // Each radius is a dp value scaled by display density, plus half a pixel.
        initialRadiusOuterCircle = 50 * scale + 0.5f
        finalRadiusOuterCircle = 38 * scale + 0.5f
        initialRadiusInnerCircle = 25 * scale + 0.5f
        finalRadiusInnerCircle = 34 * scale + 0.5f
        innerCircleRadius = initialRadiusInnerCircle
    }

    /**
     * This does not recompute innerCircleRadius, so the inner disc keeps its last size until
     * setOutterCircleRadius runs.
     */
    fun setHaveTouch(bol: Boolean, tapX: Float, tapY: Float, radius: Float) {
        haveTouch = bol
        x = tapX
        y = tapY
        outterCircleRadius = radius
    }

    fun setOutterCircleRadius(radius: Float) {
        // Example at density 1: the outer radius runs from 50.5 to 38.5 and the inner from 25.5 to
        // 34.5, so an outer radius of 44.5 gives an inner radius of 25.5 + 9 / 12 * 6 = 30.
        outterCircleRadius = radius
        // scale the inner circle linearly as the outer circle shrinks
        innerCircleRadius =
            initialRadiusInnerCircle + (finalRadiusInnerCircle - initialRadiusInnerCircle) / (initialRadiusOuterCircle - finalRadiusOuterCircle) * (initialRadiusOuterCircle - outterCircleRadius)

    }

    public override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until setHaveTouch has enabled the indicator.
        if (haveTouch) {
            canvas.drawCircle(x, y, outterCircleRadius, paint)
            canvas.drawCircle(x, y, innerCircleRadius, fillPaint)
        }
    }
}

/*
 * Draws an isosceles triangle that fills the view, with its apex at the top centre and its base
 * along the bottom edge. Each setter changes a paint and calls invalidate. onDraw rebuilds the
 * path from the current width and height every time, so the triangle follows any resize.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The arrow of a tooltip bubble: a triangle pointing up, filled with the bubble's colour, with an
 * optional outline and shadow. A layout turns it round for a bubble above its anchor.
 */
class CustomTooltipArrowView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.DKGRAY }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.LTGRAY }
    private val path = Path()

    fun setFillColorArrow(color: Int) {
        fillPaint.color = color
        invalidate()
    }

    fun setStrokeWidth(width: Double) {
        strokePaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setDisableArrowShadowLayer(disable: Boolean) {
        if (disable) {
            fillPaint.clearShadowLayer()
        } else {
            // Blur radius 2 px, shifted 1 px down, in black at alpha 60 of 255.
            fillPaint.setShadowLayer(2f, 0f, 1f, Color.argb(60, 0, 0, 0))
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        path.moveTo(width / 2f, 0f)
        path.lineTo(width.toFloat(), height.toFloat())
        path.lineTo(0f, height.toFloat())
        path.close()
        canvas.drawPath(path, fillPaint)
        // The stroke width starts at 0, and a paint of width 0 would still draw a one-pixel
        // hairline, so the outline is drawn only after setStrokeWidth gives a positive width.
        if (strokePaint.strokeWidth > 0f) {
            canvas.drawPath(path, strokePaint)
        }
    }
}

/*
 * Draws a filled triangle from a small base at the centre out to a tip, then a hub over the base.
 * It reuses one paint and one path.
 */
package com.zoho.creator.zml.android.ui.gauge

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

/**
 * A needle from the gauge centre towards the given angle, with a round hub at the centre.
 */
class NeedleIndicator : BaseIndicator() {

    /**
     * Paint and path are reused on every draw, so drawing allocates nothing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()

    override fun drawIndicator(canvas: Canvas, angle: Float, centerX: Float, centerY: Float, length: Float) {
        // The angle is taken in degrees; because canvas y grows downward, larger angles turn
        // clockwise from the positive x axis.
        val radians = Math.toRadians(angle.toDouble())
        val cosA = cos(radians).toFloat()
        val sinA = sin(radians).toFloat()
        // The base is 6% of the length on each side of the centre, across the needle.
        val halfBase = length * 0.06f
        paint.color = color
        path.reset()
        // The tip lies length away from the centre along the angle.
        path.moveTo(centerX + length * cosA, centerY + length * sinA)
        // (-sin, cos) points across the needle, so these two points are the base corners on either
        // side of the centre; angle 0 and length 100 give tip (cx+100, cy) and corners (cx, cy+6)
        // and (cx, cy-6).
        path.lineTo(centerX - halfBase * sinA, centerY + halfBase * cosA)
        path.lineTo(centerX + halfBase * sinA, centerY - halfBase * cosA)
        path.close()
        canvas.drawPath(path, paint)
        // The hub radius is 1.5 times halfBase, 9 for a length of 100, so it covers both base
        // corners, which sit 6 from the centre.
        canvas.drawCircle(centerX, centerY, halfBase * 1.5f, paint)
    }
}

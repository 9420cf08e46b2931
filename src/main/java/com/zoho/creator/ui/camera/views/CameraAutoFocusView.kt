/*
 * Draws a stroked, anti-aliased rectangle at the touched area, but only while setHaveTouch reports
 * an active touch and supplies a rectangle.
 */
package com.zoho.creator.ui.camera.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

/**
 * Draws the focus square over the Camera1 preview while a touch focus is in progress.
 */
class CameraAutoFocusView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint()
    private var haveTouch = false
    private var touchArea: Rect? = null

    init {
        paint.color = Color.parseColor("#B3ffffff")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.isAntiAlias = true
    }

    /**
     * Only stores the state; the square changes on the view's next draw, so the caller must
     * invalidate the view.
     */
    fun setHaveTouch(haveTouch: Boolean, touchArea: Rect?) {
        this.haveTouch = haveTouch
        this.touchArea = touchArea
    }

    override fun onDraw(canvas: Canvas) {
        val area = touchArea
        if (haveTouch && area != null) {
            canvas.drawRect(area, paint)
        }
    }
}

/*
 * Draws four lines along the view's edges using the CLEAR transfer mode, so those strips are
 * erased rather than painted. Each line stops 70 dp short of both corners, which leaves the four
 * corner regions untouched.
 */
package com.zoho.creator.ui.scanner.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

import com.zoho.creator.ui.form.base.FormUtilBase

class ViewFinderView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    override fun onDraw(canvas: Canvas) {
        // Despite its name, this value is the corner inset for each line, not the paint's stroke
        // width.
        val strokeWidth = FormUtilBase.dpToPx(70)
        val width = this.width
        val height = this.height

        val paint = Paint()
        paint.style = Paint.Style.STROKE
        // Lines are centred on the view's edges, so about half of this 15 dp stroke falls outside
        // the view's bounds.
        paint.strokeWidth = FormUtilBase.dpToPx(15)
        paint.color = Color.argb(0, 255, 255, 255)
        // With CLEAR, the covered pixels are zeroed whatever colour is set above.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)

        // draw top, bottom, left, right, lines.
        canvas.drawLine(strokeWidth, 0f, (width - strokeWidth), 0f, paint)
        canvas.drawLine(strokeWidth, height.toFloat(), (width - strokeWidth), height.toFloat(), paint)
        canvas.drawLine(0f, strokeWidth, 0f, (height - strokeWidth), paint)
        canvas.drawLine(width.toFloat(), strokeWidth, width.toFloat(), (height - strokeWidth), paint)

        super.onDraw(canvas)
    }
}

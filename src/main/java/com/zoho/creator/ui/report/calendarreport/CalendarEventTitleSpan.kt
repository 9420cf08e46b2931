/*
 * Draws a rounded-rectangle background behind each line of styled text, filled with the given
 * color and grown outward by the four paddings. Android calls drawBackground once per line of the
 * span. It reuses the single rectF for the shape and asks getTextPaint for the paint to fill it
 * with. That paint is a copy of the line's paint, recolored to bgColor and updated by any
 * metric-affecting spans in the line's range.
 */
package com.zoho.creator.ui.report.calendarreport

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan

class CalendarEventTitleSpan(
    bgColor: Int,
    leftPadding: Int,
    topPadding: Int,
    rightPadding: Int,
    bottomPadding: Int,
    cornerRadius: Int
) : LineBackgroundSpan {

    private var bgPaint: TextPaint? = null
    private var cornerRadius: Int = 0
    private var bgColor: Int = 0
    private var leftPadding: Int = 0
    private var rightPadding: Int = 0
    private var topPadding: Int = 0
    private var bottomPadding: Int = 0
    private val rectF: RectF = RectF()

    init {
        this.bgColor = bgColor
        this.leftPadding = leftPadding
        this.topPadding = topPadding
        this.rightPadding = rightPadding
        this.bottomPadding = bottomPadding
        this.cornerRadius = cornerRadius
    }

    override fun drawBackground(
        c: Canvas,
        p: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lnum: Int
    ) {
        // A bgColor of 0 is fully transparent as an ARGB int, so nothing is drawn and no paint is
        // built.
        if (bgColor != 0) {
            // Paddings push the edges outward: left and top are subtracted, bottom is added. For
            // example, top = 10 and topPadding = 4 put rectF.top at 6.
            rectF.left = (left - leftPadding).toFloat()
            // Background spans only the measured width of the text
            rectF.right = p.measureText(text, 0, text.length) + rightPadding
            rectF.top = (top - topPadding).toFloat()
            rectF.bottom = (bottom + bottomPadding).toFloat()
            // The fill paint comes from getTextPaint rather than p, so the line's own text paint
            // is never recolored.
            val paint = getTextPaint(p, text, start, end)
            c.drawRoundRect(
                rectF,
                cornerRadius.toFloat(),
                cornerRadius.toFloat(),
                paint
            )
        }
    }

    /**
     * Returns bgPaint when it is set; otherwise it builds a fresh TextPaint from the given paint,
     * sets its color to bgColor and applies the measure state of any MetricAffectingSpan between
     * start and end.
     */
    private fun getTextPaint(paint: Paint, sequence: CharSequence, start: Int, end: Int): TextPaint {
        if (bgPaint != null) {
            return bgPaint as TextPaint
        }
        val textPaint = TextPaint(paint)
        textPaint.color = this.bgColor
        // Only SpannedString is checked, so other CharSequence types, such as SpannableString, get
        // the plain copied paint.
        if (sequence is SpannedString) {
            val spans = sequence.getSpans(
                start, end,
                MetricAffectingSpan::class.java
            )
            if (spans.isNotEmpty()) {
                for (span in spans) {
                    // Each span applies its size and typeface changes to the copy in array order,
                    // so a later span overrides an earlier one on the same property.
                    span.updateMeasureState(textPaint)
                }
            }
        }
        return textPaint
    }
}

/*
 * Span that applies a fixed Typeface when text is drawn and measured, faking bold or italic that
 * the current style requests but the new typeface lacks.
 */
package com.zoho.creator.zml.android.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class SpannableTypeface(family: String, private val newTypeface: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newTypeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newTypeface)
    }

    private fun applyCustomTypeFace(paint: Paint, typeface: Typeface) {
        val styleToApply = paint.typeface?.style ?: 0
        // Current style minus the typeface's own: BOLD_ITALIC (3) over a BOLD (1) face gives 2, so
        // only italic is faked.
        val key = styleToApply and typeface.style.inv()
        if ((key and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }
        if ((key and Typeface.ITALIC) != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}

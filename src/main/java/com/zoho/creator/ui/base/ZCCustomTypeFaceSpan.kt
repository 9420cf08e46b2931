/*
 * Sets the same typeface on both the measuring paint and the drawing paint, so text is laid out
 * and drawn in one font; the family string is only handed to TypefaceSpan.
 */
package com.zoho.creator.ui.base

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Draws its text in the given typeface (for example a custom font loaded by TypefaceManager).
 */
class ZCCustomTypeFaceSpan(family: String, private val typeface: Typeface) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}

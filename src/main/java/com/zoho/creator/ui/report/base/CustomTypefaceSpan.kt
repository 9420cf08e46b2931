/*
 * A text span that applies a given Typeface while drawing and while measuring, and can also set
 * the text colour. Integer.MIN_VALUE marks "no colour", so the two-argument constructor leaves the
 * paint's colour unchanged.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(s_: String?, private val mTypeface: Typeface, private val textColor: Int) : TypefaceSpan(s_) {
    
    constructor(s_: String?, mTypeface: Typeface):this(s_,mTypeface,Integer.MIN_VALUE)
   

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, mTypeface);
        if(textColor!=Integer.MIN_VALUE)ds.color = textColor
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, mTypeface);
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val old = paint.getTypeface();
        val oldStyle = if (old == null) 0 else old.getStyle();

        // Style bits the old paint had but the new typeface lacks are emulated; for example, old
        // BOLD|ITALIC (3) with a NORMAL typeface (0) gives fake 3, which turns on fake bold and a
        // -0.25 skew.
        val fake = oldStyle and tf.getStyle().inv();
        if (fake and Typeface.BOLD != 0) {
            paint.setFakeBoldText(true);
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}

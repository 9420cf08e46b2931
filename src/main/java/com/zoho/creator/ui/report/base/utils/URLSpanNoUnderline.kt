/*
 * Keeps URLSpan's link colour and tap handling, overriding only the underline after the superclass
 * has set up the paint.
 */
package com.zoho.creator.ui.report.base.utils

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * A link span drawn without an underline unless the value's formatting asks for one.
 */
open class URLSpanNoUnderline(url: String?, private val isUnderLine: Boolean) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = isUnderLine
    }
}

/*
 * Extends ClickableSpan so a click goes to an optional listener and the text is drawn in a colour
 * that can be changed after the span is made.
 */
package com.zoho.creator.ui.base

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span drawn in its own colour, underlined or not, that tells the listener of a click.
 */
class CustomClickableSpan(private var spanColor: Int, private val isUnderlineText: Boolean, private val listener: SpanClickListener?) : ClickableSpan() {

    interface SpanClickListener {
        fun onSpanClicked(view: View)
    }

    /**
     * Only later draws pick this up, because updateDrawState reads the colour each time the text
     * is drawn.
     */
    fun setSpanColor(color: Int) {
        spanColor = color
    }

    override fun onClick(widget: View) {
        // With a null listener a click does nothing.
        listener?.onSpanClicked(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = spanColor
        ds.isUnderlineText = isUnderlineText
    }
}

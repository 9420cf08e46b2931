/*
 * A URLSpan whose click goes to a listener together with the span itself, and whose underline is
 * set per span.
 */
package com.zoho.creator.zml.android.util

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View

/**
 * A link span that hands its clicks to a listener instead of opening a browser. The tag lets the
 * listener keep what it built for this link.
 */
class CustomURLSpan(
    url: String,
    private val isUnderlineEnabled: Boolean,
    private val listener: URLClickListener
) : URLSpan(url) {

    var tag: Any? = null

    override fun onClick(widget: View) {
        // super.onClick is never called, so the default opening of the link never happens; the
        // span is passed so the listener can read or set its tag.
        listener.onURLClick(this, widget, url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // super applies the link colour and underline, and then only the underline is replaced.
        super.updateDrawState(ds)
        ds.isUnderlineText = isUnderlineEnabled
    }

    interface URLClickListener {
        fun onURLClick(span: CustomURLSpan, view: View?, url: String)
    }
}

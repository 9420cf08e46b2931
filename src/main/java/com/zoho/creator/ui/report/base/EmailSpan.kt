/*
 * Until setOnClickListener is called, a tap falls back to URLSpanNoUnderline's own onClick. Once a
 * listener is set, it takes every tap and the link is not opened here.
 */
package com.zoho.creator.ui.report.base

import android.view.View
import com.zoho.creator.ui.report.base.utils.URLSpanNoUnderline

/**
 * The link of an email value: a tap runs the given listener (the email options) instead of
 * opening the mail link.
 */
class EmailSpan(url: String?, isUnderLine: Boolean) : URLSpanNoUnderline(url, isUnderLine) {
    private var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }

    override fun onClick(widget: View) {
        // The listener is copied to a local so the null check and the call use the same value.
        val listener = onClickListener
        if (listener != null) {
            listener.onClick(widget)
        } else {
            super.onClick(widget)
        }
    }
}

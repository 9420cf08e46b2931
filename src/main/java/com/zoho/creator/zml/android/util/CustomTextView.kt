/*
 * Text view that can refuse text selection while a finite line limit is set.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.widget.TextView

class CustomTextView : TextView, IView {

    var ignoreTextSelectionIfLinesSpecified = true

    constructor(context: Context) : super(context) {

    }

    override fun setTextIsSelectable(selectable: Boolean) {
        val maxLines = maxLines
        // With maxLines 3, a request for selectable text becomes false; with no limit
        // (Int.MAX_VALUE) or a non-positive value, the request passes through.
        if(selectable && ignoreTextSelectionIfLinesSpecified && maxLines > 0 && maxLines != Int.MAX_VALUE) {
            super.setTextIsSelectable(false)
        }
        else {
            super.setTextIsSelectable(selectable)
        }
    }
}

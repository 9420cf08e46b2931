/*
 * Colors a mentioned user's name in text and keeps that user attached to the range; clicks on it
 * do nothing.
 */
package com.zoho.creator.ui.report.base.comments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText

import com.zoho.creator.framework.model.conversation.ZCUser

class MentionSpan(val mentionedUser: ZCUser, private val color: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        if (widget is EditText) {
            // not in use
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Underline is cleared, so the mention shows only as colored text.
        ds.isUnderlineText = false
        ds.color = color
    }
}

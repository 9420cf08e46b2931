/*
 * Reacts after each edit of a comment field: it gives the container one gravity value when the
 * text spans several lines and another when it fits on one line, and it enables the add button
 * only when text is present.
 */
package com.zoho.creator.ui.report.base.comments

import android.text.Editable
import android.text.TextWatcher

import com.zoho.creator.ui.base.ZCCustomEditText

class CommentInputTextWatcher(private val commentInput: ZCCustomEditText, private val layout: CommentsLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //not in use
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //not in use
    }

    override fun afterTextChanged(s: Editable) {
        val lineCount = commentInput.lineCount
        if (lineCount > 1) {
            layout.commentInputContainer.setGravity(2)
        } else {
            layout.commentInputContainer.setGravity(1)
        }

        // Only length is checked, so a comment of only spaces still enables the add button.
        val validData = s.isNotEmpty()
        layout.updateEnableStateOfAddButton(validData)
    }
}

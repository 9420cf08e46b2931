/*
 * Edit text that finds the '@' word under the cursor, asks a helper for user suggestions and turns
 * a chosen user into a colored span. onTextChanged finds the '@' window and, after a one-second
 * delay, the view's own run() passes the query to mentionHelper; leaving the window hides
 * suggestions and cancels the pending callback. insertMentionAtCursor replaces the window with the
 * marked name plus a space and spans it. A deletion at a span's end swaps it for a DeleteSpan in
 * beforeTextChanged, and afterTextChanged then removes the whole mention. Selection changes snap
 * the cursor or selection to span edges, so a mention is never split.
 */
package com.zoho.creator.ui.report.base.comments

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent

import com.zoho.creator.ui.base.ZCCustomEditText

class MentionsEditText(context: Context, attrs: AttributeSet?) : ZCCustomEditText(context, attrs), TextWatcher, Runnable {

    /**
     * While this is null, onTextChanged does no suggestion work and does not update oldValue.
     */
    var mentionHelper: MentionHelper? = null
    /**
     * Latest query, without the '@'; run() reads it when the delayed callback fires, so only the
     * newest query is sent.
     */
    private var suggestionQueryString: CharSequence? = null
    /**
     * Keeps more than one callback from being pending; it is cleared in run() and when the cursor
     * leaves a mention.
     */
    private var isRunnablePosted: Boolean = false
    /**
     * Reused two-slot buffer [start, end) that getAtMentionStartAndEndIndex fills on each text
     * change.
     */
    private val mentionIndices: IntArray
    /**
     * Delay in milliseconds before suggestions are requested; a value of 0 or less shows them at
     * once.
     */
    private val suggestionFetchInterval: Long
    /**
     * Last text seen by onTextChanged, used to skip callbacks in which the content did not change.
     */
    private var oldValue: String = ""
    var backKeyListener: BackKeyListener? = null

    init {
        suggestionFetchInterval = 1000
        mentionIndices = IntArray(2)
        // The view listens to its own text, so the three callbacks below run for every edit.
        addTextChangedListener(this)
    }

    fun insertMentionAtCursor(string: String?, mentionSpan: MentionSpan) {
        val editable = text
        val cursorPosition = selectionStart
        val mentionWindowIndex = IntArray(2)
        // Finds the '@' window around the character before the cursor; for "hi @jo" with the
        // cursor at 6, the search starts at 5 and yields [3, 6).
        getAtMentionStartAndEndIndex(text, cursorPosition - 1, mentionWindowIndex)

        // Nothing is inserted when no name is given or the cursor is not inside an '@' word.
        if (string == null || mentionWindowIndex[0] == -1 || mentionWindowIndex[1] == -1) {
            return
        }

        mentionHelper?.hideSuggestions()

        // The name is wrapped in a marker character on each side; the span covers the markers and
        // the name, but not the trailing space.
        val formattedUserString : CharSequence = "\u0000" + string + "\u0000"
        // ctrl + space is used to mark
        // the space after name is used to end the span

        editable.replace(mentionWindowIndex[0], mentionWindowIndex[1], formattedUserString.toString() + " ")

        // Span end is the window start plus the marked name's length, e.g. 3 + 5 = 8 for the name
        // "abc"; the added space sits at 8 and the cursor goes to 9.
        val indexOfUserName = mentionWindowIndex[0] + formattedUserString.length
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the mention.
        editable.setSpan(mentionSpan, mentionWindowIndex[0], indexOfUserName, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSelection(indexOfUserName + 1)
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
        val editable = text
        val selectionstart = selectionStart

        // Looks for a mention whose end equals the end of the range being replaced, as with a
        // backspace just after a mention.
        val top = getMentionSpanAtEndIndex(start + count)

        if (top != null) {
            // after == 0 is a pure deletion, and count == after + 1 is a one-character net
            // removal; a backspace after a span ending at 8 gives start 7, count 1 and after 0.
            if (count == after + 1 || after == 0) {

                // The mention is only marked here over its current range; the text itself is
                // removed in afterTextChanged, once the edit has been applied.
                val repSpan = DeleteSpan(top)
                val spanStart = editable.getSpanStart(top)
                val spanEnd = editable.getSpanEnd(top)
                editable.setSpan(repSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                editable.removeSpan(top)
            }
        }
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        val helper = mentionHelper

        if (helper != null && (oldValue.length != text.length || oldValue != text.toString())) {
            oldValue = text.toString()

            // start is the first changed index, and the window is searched around it.
            getAtMentionStartAndEndIndex(text, start, mentionIndices)

            if (mentionIndices[0] != -1 && mentionIndices[1] != -1) {
                // The query leaves out the '@': for "@jo" at [3, 6) it is the text from 4 to 6,
                // "jo".
                val queryString = text.subSequence(mentionIndices[0] + 1, mentionIndices[1])
                suggestionQueryString = queryString

                if (suggestionFetchInterval > 0) {
                    // Only one callback is posted per delay; later edits only update
                    // suggestionQueryString, so run() sends the text as it stands when it fires.
                    if (!isRunnablePosted) {
                        isRunnablePosted = true
                        postDelayed(this, suggestionFetchInterval)
                    }
                } else {
                    suggestionQueryString?.let {
                        helper.showSuggestions(it.toString())
                    }
                }

            } else {
                // Outside a mention, the list is hidden and any pending request is dropped, so
                // stale suggestions do not reappear.
                helper.hideSuggestions()
                suggestionQueryString = null
                removeCallbacks(this)
                isRunnablePosted = false
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
        deleteMentionsIfMarked(text)
    }

    /**
     * Removes the remaining text under each DeleteSpan, so one backspace at a mention's end
     * deletes the whole mention.
     */
    private fun deleteMentionsIfMarked(editable: Editable) {
        val listToBeDeleted = editable.getSpans(0, editable.length, DeleteSpan::class.java)

        for (deletespan in listToBeDeleted) {
            editable.replace(editable.getSpanStart(deletespan), editable.getSpanEnd(deletespan), "")
            editable.removeSpan(deletespan.mentionSpan)
            editable.removeSpan(deletespan)
        }
    }

    /**
     * Writes the [start, end) of the '@' word around start into mentionWindowIndex, or -1 in both
     * slots when there is none; the end stops at the next whitespace or at the end of the text.
     */
    private fun getAtMentionStartAndEndIndex(text: CharSequence, start: Int, mentionWindowIndex: IntArray) {
        var mentionStartIndex = -1
        var mentionEndIndex = -1
        mentionWindowIndex[0] = mentionStartIndex
        mentionWindowIndex[1] = mentionEndIndex

        val length = text.length
        // A start at or past the end is clamped to the last character; empty text gives -1, and no
        // window is found.
        mentionStartIndex = if (start >= length) {
            length - 1
        } else {
            start
        }

        // getting mention start index
        // backward search for an '@' at the beginning of the text or right after a whitespace,
        // stopping at the first whitespace encountered
        while (mentionStartIndex >= 0 && !Character.isWhitespace(text[mentionStartIndex]) && !(text[mentionStartIndex] == '@' && (mentionStartIndex == 0 || Character.isWhitespace(text[mentionStartIndex - 1])))) {
            mentionStartIndex--
        }
        // a whitespace was reached before a valid '@'
        if (mentionStartIndex >= 0 && Character.isWhitespace(text[mentionStartIndex])) {
            mentionStartIndex = -1
        }

        // getting mention end index
        // forwards search from the cursor to find the first space.
        if (mentionStartIndex >= 0) {
            mentionEndIndex = start
            while (mentionEndIndex >= 0 && mentionEndIndex < length && !Character.isWhitespace(text[mentionEndIndex])) {
                mentionEndIndex++
            }
        }

        // Requires at least one character after the '@': for "hi @" the search gives 3 and 4, and
        // 3 + 1 < 4 fails, so a bare "@" opens no window.
        if (mentionStartIndex >= 0 && mentionStartIndex + 1 < mentionEndIndex && mentionEndIndex <= length) {
            mentionWindowIndex[0] = mentionStartIndex
            mentionWindowIndex[1] = mentionEndIndex
        }
    }

    /**
     * A caret that lands inside a mention is moved out of it, and a range selection is widened to
     * take in whole mentions.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        if (selStart == selEnd) {
            updateCursorPosition(selStart)
        } else {
            updateTextSelection(selStart, selEnd)
        }

        super.onSelectionChanged(selStart, selEnd)
    }

    private fun updateCursorPosition(cursorPos: Int) {
        val editable = text
        val span = getMentionSpanAtIndex(cursorPos) ?: return

        // re-apply the span at its current bounds
        val spanStart: Int = editable.getSpanStart(span)
        val spanEnd: Int = editable.getSpanEnd(span)
        if (spanStart in 0 until spanEnd
            && spanEnd <= editable.length
        ) {
            // trying to set span
            editable.removeSpan(span)
            editable.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val start: Int = editable.getSpanStart(span)
        val end: Int = editable.getSpanEnd(span)
        val newIndex: Int
        // The caret snaps to the nearer span edge, with ties going to the end: in a span [3, 8),
        // cursor 5 (2 vs 3) moves to 3 and cursor 6 (3 vs 2) moves to 8.
        newIndex = if (cursorPos - start < end - cursorPos) {
            start
        } else {
            end
        }

        // setSelection calls onSelectionChanged again; a span edge maps to itself, so the second
        // pass changes nothing.
        if (newIndex != cursorPos) {
            setSelection(newIndex)
        }

    }

    /**
     * Each end that lies strictly inside a mention is pushed outward; selecting [5, 10) across a
     * span [3, 8) becomes [3, 10).
     */
    private fun updateTextSelection(start: Int, end: Int) {
        val editable = text

        val spanStart : MentionSpan? = getMentionSpanAtIndex(start)
        val spanEnd : MentionSpan? = getMentionSpanAtIndex(end)

        if(spanStart == null && spanEnd == null) {
            return
        }

        var newStart = start
        var newEnd = end
        var changed = false

        // A null span reports -1 for both bounds, so this test fails and that end stays where it
        // is.
        if (editable.getSpanStart(spanStart) < start && start < editable.getSpanEnd(spanStart)) {
            newStart = editable.getSpanStart(spanStart)
            changed = true
        }

        if (editable.getSpanStart(spanEnd) < end && end < editable.getSpanEnd(spanEnd)) {
            newEnd = editable.getSpanEnd(spanEnd)
            changed = true
        }

        if (changed) {
            setSelection(newStart, newEnd)
        }
    }

    /**
     * Delayed callback posted from onTextChanged; it sends the latest non-empty query to the
     * helper.
     */
    override fun run() {
        isRunnablePosted = false
        if (!TextUtils.isEmpty(suggestionQueryString)) {
            suggestionQueryString?.let { mentionHelper?.showSuggestions(it.toString()) }
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is reported on release, before the keyboard handles it, and the event still
        // goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backKeyListener?.onBackKeyPressed()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    private fun getMentionSpanAtIndex(index : Int) : MentionSpan? {
        return getMentionSpanInRange(index, index)
    }

    /**
     * Returns only the first matching span; any other overlapping mentions are ignored.
     */
    private fun getMentionSpanInRange(start : Int, end : Int) : MentionSpan? {
        val editable : Spannable = text
        val spanList: Array<MentionSpan> = editable.getSpans(start, end, MentionSpan::class.java)

        if (spanList != null && spanList.isNotEmpty()) {
            return spanList[0]
        } else {
            return null
        }
    }

    /**
     * Checks every mention for one that ends exactly at end; beforeTextChanged uses this to spot
     * deletions at a mention's tail.
     */
    private fun getMentionSpanAtEndIndex(end: Int): MentionSpan? {
        val editable = text
        val spanList: Array<MentionSpan> = editable.getSpans(0, length(), MentionSpan::class.java)

        if (spanList == null) {
            return null
        }

        for (span in spanList) {
            if (editable.getSpanEnd(span) == end) {
                return span
            }
        }

        return null
    }

    interface BackKeyListener {
        fun onBackKeyPressed()
    }

    interface MentionHelper {
        fun showSuggestions(queryString: String)
        fun hideSuggestions()
    }

    /**
     * Marks a mention that is about to be deleted and keeps a reference to its original span.
     */
    private class DeleteSpan(val mentionSpan : MentionSpan)
}

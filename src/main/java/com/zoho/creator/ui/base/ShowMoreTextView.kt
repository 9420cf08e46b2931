/*
 * A text view that shortens long text and appends a clickable label that toggles between collapsed
 * and expanded display. The full text stays in currentText, and each setText or toggle rebuilds
 * the shown text through getTrimmedText and hands it to the parent setText. In character mode (2)
 * the cut is by length. Line mode (1) needs the end offset of the last kept line, which exists
 * only after layout, so a one-shot global layout listener measures it and then redraws. Label
 * clicks reach onSpanClicked, where an outside listener may consume them before the toggle.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat

class ShowMoreTextView : ZCCustomTextView, CustomClickableSpan.SpanClickListener{

    /**
     * Any value other than 1 or 2 shows the text untrimmed. XML inflation defaults this to 1.
     */
    var trimMode: Int = 0 //0=default,1=line,2=text
    var showMoreActionLabel: CharSequence = ""
    var showLessActionLabel: CharSequence = ""
    var showMoreLabelColor: Int = Color.BLACK
        set(value) {
            field = value
            // Recolours the existing span too, because addClickableSpan reuses a single span
            // instance.
            showMoreSpan?.setSpanColor(value)
        }
    var ellipsizeText: String = ".. "
    /**
     * When set, this span is applied over the action label in addition to the click span.
     */
    var customSpanForActionLabel: Any? = null
    var trimTextLength: Int = 0
    var trimLineCount: Int = 0
    var allowShowLessAction: Boolean = false
    /**
     * Starts collapsed and flips on each click that no listener consumes.
     */
    private var isTextCollapsed: Boolean = true
    private var currentText: CharSequence? = null
    private var bufferType: BufferType? = null
    private var showMoreSpan: CustomClickableSpan? = null
    /**
     * Reset to 0 on each setText, so an offset measured for the previous text is never applied to
     * new text.
     */
    private var lineEndIndex: Int = 0

    var showMoreSpanClickListner: ShowMoreSpanClickListner? = null

    interface ShowMoreSpanClickListner {
        fun onSpanClicked(view: View):Boolean
    }

    /**
     * When attributes are absent, the defaults are line mode, 255 characters, 3 lines and
     * show-less enabled. The XML text then goes through the same trimming path as setText.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        var ta = context.obtainStyledAttributes(attrs, R.styleable.ShowMoreTextView)
        trimMode = ta.getInt(R.styleable.ShowMoreTextView_trimMode,1)
        val moreLines = ta.getResourceId(R.styleable.ShowMoreTextView_showMoreActionLabel, R.string.ui_label_more)
        val lessLines = ta.getResourceId(R.styleable.ShowMoreTextView_showLessActionLabel, R.string.ui_label_less)
        showMoreActionLabel = resources.getString(moreLines)
        showLessActionLabel = resources.getString(lessLines)
        showMoreLabelColor = ta.getColor(R.styleable.ShowMoreTextView_showMoreLabelColor,
                ContextCompat.getColor(context,R.color.default_creator_theme_color))
        trimTextLength = ta.getInt(R.styleable.ShowMoreTextView_trimTextLength,255)
        trimLineCount = ta.getInt(R.styleable.ShowMoreTextView_trimLineCount,3)
        allowShowLessAction = ta.getBoolean(R.styleable.ShowMoreTextView_allowShowLessAction,true)
        ta.recycle()
        currentText = text
        refreshLineEndIndexOnGlobalLayout()
        setTextInternal()
    }

    override fun onSpanClicked(view: View) {
        // A listener returning true consumes the click and the state stays as it is. With no
        // listener, or a false result, the text toggles.
        if (showMoreSpanClickListner == null || !showMoreSpanClickListner!!.onSpanClicked(view)) {
            isTextCollapsed = !isTextCollapsed
            setTextInternal()
        }
    }

    private fun setTextInternal() {
        // Calls the parent setText directly, bypassing the override, so currentText keeps the full
        // text.
        super.setText(displayableText, bufferType)
        // The link movement method lets the clickable span receive touches, and the transparent
        // highlight hides the press colour.
        movementMethod = LinkMovementMethod.getInstance()
        setHighlightColor(Color.TRANSPARENT)
    }

    private val displayableText: CharSequence?
        get() = getTrimmedText(currentText)

    override fun setText(text: CharSequence?, type: BufferType) {
        currentText = text
        bufferType = type
        lineEndIndex = 0
        refreshLineEndIndexOnGlobalLayout()
        setTextInternal()
    }

    private fun getTrimmedText(text: CharSequence?): CharSequence? {
        if (trimMode == 2) {

            // Example: with trimTextLength 255, a 300-character text is trimmed, while a
            // 255-character text is shown whole.
            if (text != null && text.length > trimTextLength) {

                if (isTextCollapsed) {
                    return updateCollapsedText(text)
                } else {
                    return updateExpandedText(text)
                }
            }
        } else if (trimMode == 1) {

            // lineEndIndex stays 0 until the first layout of the text, and becomes -1 when fewer lines exist
            // than trimLineCount, so the text stays untrimmed in both cases.
            if (text != null && lineEndIndex > 0)
                if (isTextCollapsed) {

                    // If the text has exactly trimLineCount lines, lineEndIndex is positive but
                    // nothing is cut.
                    if (layout.lineCount > trimLineCount) {

                        return updateCollapsedText(text)
                    }
                } else {

                    return updateExpandedText(text)
                }
        }
        return text
    }

    private fun updateCollapsedText(text: CharSequence): CharSequence? {

        var displayLength = text.length

        when (trimMode) {

            2 -> {

                // Keeps one character more than the limit: with 255, the first 256 characters come
                // before the ellipsis and label.
                displayLength = trimTextLength + 1
            }

            1 -> {

                // Reserves room on the last kept line for the ellipsis, the label and one more
                // character. Example: line end 120, ".. " (3 characters) and a 4-character label
                // give 120 - 8 = 112 characters kept.
                displayLength =
                        lineEndIndex - (ellipsizeText.length + showMoreActionLabel.length+1)
                if (displayLength < 0) {

                    // If the label would not fit, falls back to the character limit, capped at
                    // text.length.
                    displayLength = minOf(trimTextLength + 1, text.length)
                }
            }
        }
        // The label is always the tail of the built text, and addClickableSpan relies on that
        // position.
        var builder = SpannableStringBuilder(text, 0, displayLength).append(ellipsizeText)
                .append(showMoreActionLabel)
        return addClickableSpan(builder, showMoreActionLabel)
    }

    private fun updateExpandedText(text: CharSequence):CharSequence? {

        // Without show-less, the expanded text carries no label and cannot be collapsed again by a
        // click.
        if (allowShowLessAction) {
            val builder = SpannableStringBuilder(text, 0, text.length).append(showLessActionLabel)
            return addClickableSpan(builder, showLessActionLabel)
        }
        return text
    }

    private fun addClickableSpan(builder:SpannableStringBuilder, callToAction: CharSequence):CharSequence?{

        // Created once and reused across every rebuild, so later colour changes reach it through
        // showMoreLabelColor.
        if (showMoreSpan == null)
            showMoreSpan = CustomClickableSpan(showMoreLabelColor, false, this)
        // The span covers the last callToAction.length characters, which is exactly the appended
        // label.
        builder.setSpan(showMoreSpan,builder.length - callToAction.length, builder.length
            , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (customSpanForActionLabel != null) {
            builder.setSpan(customSpanForActionLabel,builder.length - callToAction.length, builder.length
                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }

    private fun refreshLineEndIndexOnGlobalLayout() {

        if (trimMode == 1) {

            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {

                    // Removed on the first call so the line end is measured once per text; later
                    // layouts keep that value.
                    viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    refreshLineEndIndex()
                    // Redraws with the measured index; this is what moves line mode from untrimmed
                    // to collapsed text.
                    setTextInternal()
                }
            })
        }
    }

    private fun refreshLineEndIndex() {

        try {

            when {
                // A trimLineCount of 0 keeps only the first line's end offset.
                trimLineCount == 0 -> lineEndIndex = layout.getLineEnd(0)
                // Example: trimLineCount 3 on a 5-line layout takes the end of line index 2. On a
                // 2-line layout, the value becomes -1.
                trimLineCount in 1..lineCount -> lineEndIndex =
                        layout.getLineEnd(trimLineCount - 1)
                else -> lineEndIndex = -1
            }
        } catch (e: Exception) {

            // On an exception, lineEndIndex keeps its prior value.
            e.printStackTrace()
        }

    }

    companion object
}

/*
 * Holds a comment's raw text, its mentions and a display form built later; setMentions exists
 * because the property setter is renamed to mentionsProp.
 */
package com.zoho.creator.framework.model.conversation

/**
 * The text of a comment with its mentions; displayValue holds the text as built for display, once
 * built.
 */
class ZCCommentContent(val value: String) {
    @set:JvmName("mentionsProp")
    var mentions: List<ZCCommentMention>? = null
    var displayValue: CharSequence? = null

    fun setMentions(mentions: List<ZCCommentMention>?) {
        this.mentions = mentions
    }
}

package com.zoho.creator.framework.model.conversation

/** A mention of user in a comment's text, from offset for length characters. */
class ZCCommentMention(val user: ZCUser, val offset: Int, val length: Int)

/*
 * Callbacks the comments layout uses to reach its data; all of them return Unit, so results such
 * as loaded comments or user suggestions must come back through another channel.
 */
package com.zoho.creator.ui.report.base.comments

import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType

/**
 * What the comments layout asks of its screen: loading comments (or a comment's replies when
 * comment is given), adding, deleting, and the users to mention.
 */
interface CommentsDataHelper {
    fun loadComments(comment: ZCComment?, fetchType: ZCCommentFetchType)
    fun postComment(content: ZCCommentContent, comment: ZCComment?)
    fun deleteComment(zcComment: ZCComment)
    fun getUserSuggestions(query: String)
}

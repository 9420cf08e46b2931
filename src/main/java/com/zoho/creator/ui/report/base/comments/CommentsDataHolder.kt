/*
 * Bundles a parent comment, a list of comments and the fetch type they were loaded with; both
 * comment fields may be null.
 */
package com.zoho.creator.ui.report.base.comments

import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType

class CommentsDataHolder(val parentComment: ZCComment?, val comments: List<ZCComment>?, val fetchType: ZCCommentFetchType) {
}

/*
 * Holds one comment with its author, content and the replies loaded under it, and keeps
 * client-added replies in a second list so that fetched replies can be told apart from ones added
 * locally. Fetched pages come in through addReplyComments. Single replies go through
 * addReplyComment and removeReplyComment, which change totalRepliesCount only for client actions.
 * Equality is by commentId alone, so contains and remove match on the id. The first and last
 * fetched reply searches are delegated to ZCConversation.
 */
package com.zoho.creator.framework.model.conversation

import java.util.Objects

/**
 * totalRepliesCount starts from the constructor value, which can differ from the number of replies
 * held in repliesList.
 */
class ZCComment(val commentId: Long, val parentCommentId: Long, val author: ZCUser, val content: ZCCommentContent, val createdDate: String, totalRepliesCount: Int) {
    private val repliesList = ArrayList<ZCComment>(0)
    private val clientActionReplies: ArrayList<ZCComment> by lazy {
        ArrayList<ZCComment>(0)
    }
    var totalRepliesCount = totalRepliesCount
        private set

    var hasMoreReplies = false
    var hasPreviousReplies = false
    var isDelelteAllowed = false
    var isSelected = false

    companion object {
        fun isReplyComment(comment: ZCComment?): Boolean {
            return comment != null && isReplyComment(comment.parentCommentId)
        }
        fun isReplyComment(parentCommentId: Long): Boolean {
            // -1 marks a top-level comment, and any other parent id makes this a reply.
            return parentCommentId != -1L
        }

    }

    val replies: List<ZCComment>
        get() {
            return repliesList
        }

    fun getAvailableRepliesCount(): Int {
        return repliesList.size
    }

    fun addReplyComments(comments: List<ZCComment>, commentFetchType: ZCCommentFetchType) {
        // PREVIOUS pages go in front, so [3,4] plus [1,2] gives [1,2,3,4], while other fetch types
        // append.
        if(commentFetchType == ZCCommentFetchType.PREVIOUS) {
            repliesList.addAll(0, comments)
        } else {
            repliesList.addAll(comments)
        }
    }

    /**
     * Returns false and changes nothing if an equal comment is already a client-action reply; only
     * client-action adds raise totalRepliesCount.
     */
    fun addReplyComment(comment: ZCComment, isClientAction: Boolean) : Boolean {
        if(isClientActionReplyComment(comment)) {
            return false
        }
        repliesList.add(comment)
        if(isClientAction) {
            clientActionReplies.add(comment)
            totalRepliesCount++
        }
        return true
    }

    fun removeReplyComment(comment: ZCComment, isClientAction: Boolean) : Boolean {
        val status = repliesList.remove(comment)
        // The count and the client-action list change only when an equal reply was actually
        // removed.
        if(status && isClientAction) {
            totalRepliesCount--
            clientActionReplies.remove(comment)
        }
        return status
    }

    val clientActionReplies_2: List<ZCComment>
        get() {
            return clientActionReplies
        }

    fun getReplyAt(index: Int) : ZCComment? {
        return replies.getOrNull(index)
    }

    fun getFetchedRepliesCount() : Int {
        // Counts only the replies loaded by fetching, e.g. 5 held with 2 added by client action
        // gives 3.
        return getAvailableRepliesCount() - clientActionReplies.size
    }

    fun getLastFetchedReply() : ZCComment? {
        return ZCConversation.getLastFetchedComment(repliesList, clientActionReplies)
    }

    fun getFirstFetchedReply() : ZCComment? {
        return ZCConversation.getFirstFetchedComment(repliesList, clientActionReplies)
    }

    private fun isClientActionReplyComment(comment: ZCComment) : Boolean {
        return if(clientActionReplies.isNotEmpty()) {
            clientActionReplies.contains(comment)
        } else {
            false
        }
    }

    override fun equals(other: Any?): Boolean {
        if(other == null || other !is ZCComment) {
            return false
        }
        return this === other || this.commentId == other.commentId
    }

    override fun hashCode(): Int {
        return Objects.hash(commentId, parentCommentId)
    }
}

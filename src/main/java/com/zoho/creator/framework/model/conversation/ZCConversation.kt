/*
 * Keeps the top-level comments of a conversation together with paging flags, a total count and a
 * display type. Single adds and removes go either to this list or to a parent comment's replies.
 * Comments added or removed as client actions are tracked in a separate list and change
 * totalCommentsCount, while pages added through addComments leave the count untouched. The
 * companion searches find the first or last comment that is not a client-action one, and ZCComment
 * uses them for its replies too. Parent lookups cover only the top-level list, and comments
 * compare by commentId.
 */
package com.zoho.creator.framework.model.conversation

class ZCConversation {

    val comments = ArrayList<ZCComment>(0)
    private val clientActionCommentList = ArrayList<ZCComment>(0)
    var displayType: ZCCommentDisplayType = ZCCommentDisplayType.THREADED_VIEW
    var hasPreviousComments: Boolean = false
    var hasMoreComments: Boolean = false
    var totalCommentsCount: Int = 0
    val clientActionComments : List<ZCComment>
        get() {
            return clientActionCommentList
        }

    companion object {
        // Last comment in the list that was not added by a client action
        internal fun getLastFetchedComment(comments: List<ZCComment>, actionComments: List<ZCComment>) : ZCComment? {
            if(comments.isNotEmpty()) {
                if(actionComments.isNotEmpty()) {
                    // For each comment the inner scan either stops on a match with isCommentFound
                    // true or ends with it false, so a comment is returned only when no
                    // client-action comment shares its id. For example, ids [1,2,3] with action
                    // [3] gives 2, and null comes back if every comment is a client-action one.
                    for (i in comments.size - 1 downTo 0) {
                        var isCommentFound = true
                        val comment = comments[i]
                        for (j in actionComments.size - 1 downTo 0) {
                            if (comment.commentId == actionComments[j].commentId) {
                                isCommentFound = true
                                break
                            } else {
                                isCommentFound = false
                            }
                        }
                        if (!isCommentFound) {
                            return comment
                        }
                    }
                } else {
                    // With no client-action comments, every comment counts as fetched.
                    return comments.last()
                }
            }
            return null
        }

        // First comment in the list that was not added by a client action
        internal fun getFirstFetchedComment(comments: List<ZCComment>, actionComments: List<ZCComment>) : ZCComment? {
            if(comments.isNotEmpty()) {
                if(actionComments.isNotEmpty()) {
                    // Runs the same check as the backward search but scans forward, so ids [1,2,3]
                    // with action [1] gives 2.
                    for (i in comments.indices) {
                        var isCommentFound = true
                        val comment = comments[i]
                        for (j in actionComments.indices) {
                            if (comment.commentId == actionComments[j].commentId) {
                                isCommentFound = true
                                break
                            } else {
                                isCommentFound = false
                            }
                        }
                        if (!isCommentFound) {
                            return comment
                        }
                    }
                } else {
                    return comments.first()
                }
            }
            return null
        }

    }

    fun addComments(comments: List<ZCComment>, commentFetchType: ZCCommentFetchType) {
        if(commentFetchType == ZCCommentFetchType.PREVIOUS) {
            // PREVIOUS pages are inserted at index 0 in their given order, and other fetch types
            // append.
            this.comments.addAll(0, comments)
        } else {
            this.comments.addAll(comments)
        }
    }

    fun addComment(comment: ZCComment, parentComment: ZCComment?, isClientAction: Boolean) {
        if (parentComment != null) {
            // The parent passed in need not be in comments. The total also counts replies, and it
            // rises only when the parent accepted a client-action reply.
            val status = parentComment.addReplyComment(comment, isClientAction)
            if(isClientAction && status) {
                totalCommentsCount++
            }
        } else {
            comments.add(comment)
            if(isClientAction) {
                clientActionCommentList.add(comment)
                totalCommentsCount++
            }
        }
    }

    fun removeComment( comment: ZCComment?, isClientAction: Boolean) {
        if(comment == null) {
            return
        }
        // A top-level comment has parent id -1, so getComment returns null and the else branch
        // removes it from comments. A reply whose parent is not in the top-level list is also
        // looked for there.
        val parentComment = getComment(comment.parentCommentId)
        if (parentComment != null) {
            val status = parentComment.removeReplyComment(comment, isClientAction)
            if(isClientAction && status) {
                totalCommentsCount--
            }
        } else {
            if(comments.remove(comment)) {
                if(isClientAction) {
                    if(clientActionCommentList.isNotEmpty()) {
                        clientActionCommentList.remove(comment)
                    }
                    // Removing a client-action top-level comment also takes its replies out of the
                    // total, e.g. a comment with 4 replies lowers the count by 5.
                    totalCommentsCount -= comment.totalRepliesCount+1
                }
            }
        }
    }

    private fun getComment(parentCommentId: Long) : ZCComment? {
        // Searches only the top-level comments by id, and returns null for -1 or an empty list.
        if(ZCComment.isReplyComment(parentCommentId) && comments.isNotEmpty()) {
            for (comment in comments) {
                if (comment.commentId == parentCommentId) {
                    return comment
                }
            }
        }
        return null
    }

    fun getLastFetchedComment() : ZCComment? {
        return getLastFetchedComment(comments, clientActionCommentList)
    }

    fun getFirtFetchedComment() : ZCComment? {
        return getFirstFetchedComment(comments, clientActionCommentList)
    }

}

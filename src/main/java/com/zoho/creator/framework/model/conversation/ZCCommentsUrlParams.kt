/*
 * Pairs an optional comment id with a fetch type as a value object. Equality and hash use both
 * fields, so instances with the same id and type match as map keys or set members.
 */
package com.zoho.creator.framework.model.conversation

class ZCCommentsUrlParams(
    val commentId: Long?,
    val fetchType: ZCCommentFetchType,
) {

    override fun equals(other: Any?): Boolean {
        if(this === other) {
            return true
        }
        if(other !is ZCCommentsUrlParams) {
            return false
        }
        if(this.commentId != other.commentId) {
            return false
        }
        return fetchType == other.fetchType
    }

    override fun hashCode(): Int {
        // A null commentId hashes as 0, so the result is then just 31 * 0 plus the fetch type's
        // hash.
        var result = commentId?.hashCode() ?: 0
        result = 31 * result + fetchType.hashCode()
        return result
    }

    override fun toString(): String {
        return "ZCCommentsUrlParams(commentId=$commentId, fetchType=$fetchType)"
    }


}

/*
 * Chooses whether fetched comments are prepended (PREVIOUS) or appended.
 */
package com.zoho.creator.framework.model.conversation

enum class ZCCommentFetchType {
    DEFAULT,
    NEXT,
    PREVIOUS
}

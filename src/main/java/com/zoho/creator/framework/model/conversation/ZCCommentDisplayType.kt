/*
 * Lists the three display modes a conversation can be set to.
 */
package com.zoho.creator.framework.model.conversation

enum class ZCCommentDisplayType {
    THREADED_VIEW,
    COLLAPSED_VIEW,
    COMBINED_VIEW
}

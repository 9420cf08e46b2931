/*
 * A single callback that lets the comments view set its container's title.
 */
package com.zoho.creator.ui.report.base.comments

/** The screen holding the comments, which shows their count in its title. */
interface CommentsFragmentContainerHelper {
    fun updateTitle(title: String)
}

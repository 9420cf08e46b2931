/*
 * The calls an HTML snippet makes on the page that holds it: whether it may refresh, turning the
 * page's refresh gesture on or off, and reporting that a refresh finished.
 */
package com.zoho.creator.ui.page.interfaces

import com.zoho.creator.zml.android.model.PageSnippet

/**
 * The page that holds an HTML snippet owns the pull-to-refresh layout; the snippet asks it here.
 */
interface HtmlSnippetPullToRefreshActionHelper {
    fun isHtmlSnippetRefreshAllowed(htmlSnippet: PageSnippet): Boolean

    fun setPullToRefreshEnabled(enabled: Boolean)

    fun onPullToRefreshActionCompleted()
}

/*
 * Gets the HTML of either the snippet or the component's HTML view, keeping the view in
 * zcHtmlView, and parses it when it is non-null.
 */
package com.zoho.creator.ui.page.viewmodel

import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil

internal suspend fun HTMLPageViewModel.loadHtmlPage() {
    val page: String? = if (isHtmlSnippet) {
        htmlSnippet?.let { getSnippetHtmlContent(it) }
    } else {
        zcHtmlView = ZOHOCreatorPageUtil.getHtmlView(zcComponent)
        zcHtmlView?.htmlContent
    }
    // Parse the page as html data
    page?.let {
        parseRawHtmlData(it)
    }
}

/*
 * Fetches a page snippet's HTML content and passes that raw text to the view model's raw-HTML
 * parser.
 */
package com.zoho.creator.ui.page.viewmodel

import com.zoho.creator.zml.android.model.PageSnippet

internal suspend fun HTMLPageViewModel.parseSnippetHtmlContent(htmlSnippet: PageSnippet) {
    val rawHTMLData = getSnippetHtmlContent(htmlSnippet)
    parseRawHtmlData(rawHTMLData)
}

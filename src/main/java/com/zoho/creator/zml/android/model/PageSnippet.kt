/*
 * Snippet element of type 12 holding a URL or HTML content, with flags.
 */
package com.zoho.creator.zml.android.model

class PageSnippet : PageElement(12) {
    var type = -1
    var url: String = ""
    var htmlContent: String = ""
    var isSingleSnippet: Boolean = false
    var isHtmlPage: Boolean = false
    var fontIconFileUrl: String = ""
}

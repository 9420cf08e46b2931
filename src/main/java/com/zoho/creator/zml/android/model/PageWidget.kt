/*
 * Passes 14 to PageElement and keeps the URL of the page, empty until set.
 */
package com.zoho.creator.zml.android.model

/**
 * A widget element: a web page loaded from widgetUrl.
 */
class PageWidget : PageElement(14) {
    var widgetUrl: String = ""
}

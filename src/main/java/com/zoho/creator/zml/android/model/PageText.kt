/*
 * Holds a text element's value, an optional prefix and suffix with their own nullable styles, an
 * HTML flag, an alignment and a line limit, styled by default at FontSizeMap.THREE's mapped size.
 */
package com.zoho.creator.zml.android.model

class PageText : PageElement(8) {

    var value: String = ""

    val textStyle: TextStyle = TextStyle(FontSizeMap.FontSizeMapping.getTextSize(DEFAULT_TEXT_SIZE))

    var prefixValue: String = ""

    var suffixValue: String = ""

    var prefixTextStyle: TextStyle? = null

    var suffixTextStyle: TextStyle? = null

    var renderAsHtml: Boolean = false

    var textAlignment: Int = 800

    // -1 leaves the number of lines unlimited
    var numOfLines: Int = -1

    companion object {
        private val DEFAULT_TEXT_SIZE = FontSizeMap.THREE
    }
}

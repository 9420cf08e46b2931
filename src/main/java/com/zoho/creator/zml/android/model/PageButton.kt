/*
 * A page element of type 10 with a button type, label text and a text style sized by level THREE,
 * which is 16.
 */
package com.zoho.creator.zml.android.model

class PageButton : PageElement(10) {
    var buttonType = 1000
    var buttonText: String = ""
    val buttonTextStyle = TextStyle(FontSizeMap.getTextSize(DEFAULT_BUTTON_TEXT_SIZE))

    companion object {
        private val DEFAULT_BUTTON_TEXT_SIZE = FontSizeMap.THREE
    }
}

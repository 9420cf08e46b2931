/*
 * Pairs a title string with a text style sized from a shared default.
 */
package com.zoho.creator.zml.android.model

/**
 * The title shown above an element, with its own text style.
 */
class Title(val title: String) {

    /**
     * Every new title starts at the size FontSizeMapping gives for DEFAULT_TITLE_TEXT_SIZE.
     */
    val textStyle: TextStyle = TextStyle(FontSizeMap.FontSizeMapping.getTextSize(DEFAULT_TITLE_TEXT_SIZE))

    companion object {
        val DEFAULT_TITLE_TEXT_SIZE: FontSizeMap = FontSizeMap.THREE
    }
}

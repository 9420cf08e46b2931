/*
 * Describes how text is drawn: font family, size, color and the bold, italic, underline and
 * uppercase flags, with black text at FontSizeMap.THREE's mapped size as the default. The copy
 * constructor copies every field, and fontInfo pairs the family with a style derived from the bold
 * and italic flags.
 */
package com.zoho.creator.zml.android.model

import android.graphics.Color

open class TextStyle {

    var fontFamily: FontFamily = FontFamily.DEFAULT

    var textSize: Int = FontSizeMap.FontSizeMapping.getTextSize(FontSizeMap.THREE)

    var textColor: Int = Color.BLACK

    var isBold = false

    var isItalic = false

    var isUnderlineEnabled = false

    var isUppercase = false

    constructor()

    constructor(textSize: Int) {
        this.textSize = textSize
    }

    constructor(textStyle: TextStyle) {
        fontFamily = textStyle.fontFamily
        isBold = textStyle.isBold
        isItalic = textStyle.isItalic
        isUnderlineEnabled = textStyle.isUnderlineEnabled
        isUppercase = textStyle.isUppercase
        textSize = textStyle.textSize
        textColor = textStyle.textColor
    }

    /**
     * A new FontInfo is built on each read, so it always reflects the current family and flags.
     */
    @get:JvmName("getFontInfo")
    val fontInfo: FontInfo
        get() = FontInfo(fontFamily, fontStyle)

    private val fontStyle: FontStyle
        get() = when {
            // Bold with italic is tested before bold alone, so both flags give BOLD_ITALIC rather
            // than BOLD.
            isBold && isItalic -> FontStyle.BOLD_ITALIC
            isBold -> FontStyle.BOLD
            isItalic -> FontStyle.ITALIC
            else -> FontStyle.REGULAR
        }
}

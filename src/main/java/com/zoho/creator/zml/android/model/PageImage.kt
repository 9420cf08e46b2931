/*
 * Image or icon element of type 9. iconSize is computed once at construction from
 * DEFAULT_ICON_SIZE through the font size mapping and may be overwritten afterwards.
 */
package com.zoho.creator.zml.android.model

import android.graphics.Color

class PageImage : PageElement(9) {
    var isSolidIcon: Boolean = false
    var value: String? = null
    var imageType: Int = 900
    var iconSize: Int = FontSizeMap.FontSizeMapping.getIconSize(DEFAULT_ICON_SIZE)
    var color: Int = Color.BLACK

    companion object {

        val DEFAULT_ICON_SIZE: FontSizeMap = FontSizeMap.FIVE

    }
}

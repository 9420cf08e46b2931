/*
 * Search bar element whose action is created in init with code 207. The query text is written into
 * that action's params map under "ZCPageSearchText".
 */
package com.zoho.creator.zml.android.model

import android.graphics.Color

class PageSearch : PageElement(13) {

    var backgroundImage: BackgroundImage? = null
    var overlayColor: Int = 0
    /**
     * Values outside 1..4 are ignored and the previous style is kept.
     */
    var styleType: Int = 1
        set(styleType) {
            when (styleType) {
                in 1..4 -> field =
                    styleType
            }
        }

    var shape: Int = 101

    var backgroundColor = Color.WHITE

    val searchBarStyle = ButtonStyle(Color.WHITE)
    val searchButtonStyle = ButtonStyle(Color.BLACK)

    var placeholderValue = ""
    val buttonName = ""
    var defaultValue = ""

    init {
        action = PageAction(207)
    }

    /**
     * Gives backgroundColor only when there is no background image and overlayColor is 0; for
     * example, setting overlayColor makes this 0.
     */
    val searchBarFallbackColor get() =
        if (backgroundImage == null && overlayColor == 0) {
            backgroundColor
        } else 0

    /**
     * If action has been set to null or has no params map, nothing is stored.
     */
    fun setSearchQuery(searchQuery: String?) {
        action?.paramsMap?.apply {
            // A null query is stored as an empty search text.
            put("ZCPageSearchText", searchQuery ?: "")
        }
    }
}

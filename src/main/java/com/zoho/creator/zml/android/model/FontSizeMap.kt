/*
 * Maps size levels 1 to 9 to a text size and an icon size that grow together. The companion fills
 * a SparseArray keyed by level once, so integer lookups are direct, and an unknown key falls back
 * to a default level.
 */
package com.zoho.creator.zml.android.model

import android.util.SparseArray

enum class FontSizeMap(val key: Int, val textSize: Int, val iconSize: Int) {
    ONE(1, 12, 16),
    TWO(2, 15, 22),
    THREE(3, 16, 24),
    FOUR(4, 20, 32),
    FIVE(5, 24, 38),
    SIX(6, 28, 44),
    SEVEN(7, 33, 50),
    EIGHT(8, 36, 56),
    NINE(9, 40, 62);

    companion object FontSizeMapping {
        private val sizeMap = SparseArray<FontSizeMap>()

        init {
            values().forEach {
                sizeMap.put(it.key, it)
            }
        }

        fun getTextSize(fontSizeMap: FontSizeMap): Int {
            return fontSizeMap.textSize
        }

        fun getIconSize(fontSizeMap: FontSizeMap): Int {
            return fontSizeMap.iconSize
        }

        /**
         * Unknown keys use level TWO, so getTextSize(0) returns 15.
         */
        fun getTextSize(fontSizeKey: Int): Int {
            return getTextSize(fontSizeKey, TWO)
        }

        /**
         * Unknown keys use level THREE, so getIconSize(10) returns 24.
         */
        fun getIconSize(fontSizeKey: Int): Int {
            return getIconSize(fontSizeKey, THREE)
        }

        private fun getTextSize(fontSizeKey: Int, mDefault: FontSizeMap): Int {
            // The fallback is read from the same map, where init has stored every level.
            return (sizeMap[fontSizeKey] ?: sizeMap[mDefault.key]).textSize
        }

        private fun getIconSize(fontSizeKey: Int, mDefault: FontSizeMap): Int {
            return (sizeMap[fontSizeKey] ?: sizeMap[mDefault.key]).iconSize
        }
    }
}

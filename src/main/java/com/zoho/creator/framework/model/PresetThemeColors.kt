/*
 * Maps theme indexes 1 to 10 to hex colour strings, with one palette for light UI and one for dark
 * UI, and maps a light colour string back to its index. The Context overload reads the night-mode
 * bit and passes it to the Boolean overload, which then picks the palette.
 */
package com.zoho.creator.framework.model

import android.content.Context
import android.content.res.Configuration

object PresetThemeColors {
    fun getColorCodeForTheme(context: Context, themeIndex: Int): String {
        val isDarkModeApplied = isDarkModeApplied(context)
        return getColorCodeForTheme(themeIndex, isDarkModeApplied)
    }

    fun getIntForThemeColorCode(colorCode: String): Int {
        // The match is exact and case-sensitive, and only light codes are listed. A dark code
        // other than "#6155D7" (which index 10 shares) returns 1, and so does any unknown string.
        return when (colorCode) {
            "#3A54B2" -> 1
            "#1F2024" -> 2
            "#B45C5B" -> 3
            "#1FB45A" -> 4
            "#EB912A" -> 5
            "#48BBB4" -> 6
            "#B45B70" -> 7
            "#F0477B" -> 8
            "#E64D4A" -> 9
            "#6155D7" -> 10
            else -> 1
        }
    }

    fun isDarkModeApplied(context: Context): Boolean {
        // Only NIGHT_YES counts as dark; NIGHT_NO and an undefined night mode both lead to the
        // light palette.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    fun getColorCodeForTheme(themeIndex: Int, isDarkMode: Boolean): String {
        return if (isDarkMode) {
            getDarkColorCodeForTheme(themeIndex)
        } else {
            getLightColorCodeForTheme(themeIndex)
        }
    }

    private fun getDarkColorCodeForTheme(themeIndex: Int): String {
        // Any index outside 1 to 10, including 0 or a negative value, returns the index 1 colour.
        // The light palette below does the same.
        return when (themeIndex) {
            1 -> "#536DCB"
            2 -> "#dbdbdb"
            3 -> "#AE6361"
            4 -> "#1FA257"
            5 -> "#E0871A"
            6 -> "#41AEA9"
            7 -> "#AE6175"
            8 -> "#DF4574"
            9 -> "#DA4743"
            10 -> "#6155D7"
            else -> "#536DCB"
        }
    }

    private fun getLightColorCodeForTheme(themeIndex: Int): String {
        return when (themeIndex) {
            1 -> "#3A54B2"
            2 -> "#1F2024"
            3 -> "#B45C5B"
            4 -> "#1FB45A"
            5 -> "#EB912A"
            6 -> "#48BBB4"
            7 -> "#B45B70"
            8 -> "#F0477B"
            9 -> "#E64D4A"
            10 -> "#6155D7"
            else -> "#3A54B2"
        }
    }
}

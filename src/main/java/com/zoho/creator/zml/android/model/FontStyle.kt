/*
 * Enumerates the four combinations of regular, italic and bold text.
 */
package com.zoho.creator.zml.android.model

enum class FontStyle {
    REGULAR,
    ITALIC,
    BOLD,
    BOLD_ITALIC
}

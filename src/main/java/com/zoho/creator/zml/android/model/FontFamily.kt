/*
 * Enumerates four font families: a default and three named typefaces.
 */
package com.zoho.creator.zml.android.model

enum class FontFamily {
    DEFAULT,
    ROBOTO,
    ROBOTO_SLAB,
    LATO
}

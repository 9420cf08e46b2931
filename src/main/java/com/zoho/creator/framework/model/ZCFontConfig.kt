/*
 * Immutable holder for a font's name, its version and whether it is a custom font.
 */
package com.zoho.creator.framework.model

class ZCFontConfig(
    val fontName: String,
    val fontVersion: String,
    val isCustomFont: Boolean
) {
}

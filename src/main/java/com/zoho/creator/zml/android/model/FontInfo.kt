package com.zoho.creator.zml.android.model

/**
 * The font asked for by a text style: its family and its weight and slant.
 */
data class FontInfo(val fontFamily: FontFamily, val fontStyle: FontStyle)

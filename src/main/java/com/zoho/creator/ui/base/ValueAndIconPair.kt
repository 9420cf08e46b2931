package com.zoho.creator.ui.base

/**
 * An option of an options dialog: its text and the font-icon glyph shown before it.
 */
class ValueAndIconPair(val value: String, val iconValue: String)

package com.zoho.creator.zml.android.model

/**
 * A text style that also carries the background colour of the bar or button it styles.
 */
class ButtonStyle(var backgroundColor: Int) : TextStyle()

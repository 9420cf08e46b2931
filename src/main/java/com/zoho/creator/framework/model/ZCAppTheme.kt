package com.zoho.creator.framework.model

/**
 * Colours of an application's theme: the theme colour and textColorOnTheme, the colour of text on it
 * (ARGB colours).
 */
class ZCAppTheme(val themeColorCode: Int, val textColorOnTheme: Int)

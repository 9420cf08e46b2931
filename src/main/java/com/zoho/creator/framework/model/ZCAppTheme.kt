package com.zoho.creator.framework.model

/** Colours of an application's theme; textColorOnTheme is an ARGB colour for text on the theme colour. */
class ZCAppTheme(val textColorOnTheme: Int)

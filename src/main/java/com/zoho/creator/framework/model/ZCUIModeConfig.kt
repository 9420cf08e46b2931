package com.zoho.creator.framework.model

/**
 * An application's colours in light and dark mode, and the mode it asks for (NONE: the device's).
 */
class ZCUIModeConfig(val lightTheme: ZCAppTheme, val darkTheme: ZCAppTheme, val prefTheme: ThemeOptions)

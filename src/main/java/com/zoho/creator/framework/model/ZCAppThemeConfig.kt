/*
 * A mutable holder whose two parts each stay null until they are set.
 */
package com.zoho.creator.framework.model

/** The theme settings an application comes with: its font and its light and dark colours. */
class ZCAppThemeConfig {
    var fontConfig: ZCFontConfig? = null
    var uiModeConfig: ZCUIModeConfig? = null
}

/*
 * Holds the theme and link-colour settings given to the page builder.
 */
package com.zoho.creator.zml.android

import android.graphics.Color

class ZMLBuilderProperties {
    var isDarkTheme: Boolean = false
    var linkTextColor: Int = Color.BLUE
    var isListItemView: Boolean = false
}

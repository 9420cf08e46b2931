/*
 * A ContextWrapper that can carry a ZCAndroidTheme for lookup.
 */
package com.zoho.creator.ui.base.theme

import android.content.ContextWrapper

open class ZCThemeContextWrapper protected constructor() : ContextWrapper(null) {
    var zcTheme: ZCAndroidTheme? = null

    companion object
}

/*
 * ZCBaseUtil.updateFontSize calls it with both scales before resizing that view's own text.
 */
package com.zoho.creator.ui.base

import android.view.View

/**
 * Set as the tag R.id.fontScaleHelper of a view whose content must be laid out again when the
 * user's font scale changes while its screen is open.
 */
interface FontScaleChangeHelper {

    fun onFontScaleChanged(view: View, oldFontScale: Float, newFontScale: Float)
}

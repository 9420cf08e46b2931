/*
 * Check box that tints its button by state. The constructor takes colorPrimaryForText from the
 * context's ZC Android theme and passes it to setColorToCheckBox. If there is no theme, the
 * default button tint stays.
 */
package com.zoho.creator.ui.base.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

class ZCCheckBox: AppCompatCheckBox {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        val zcAndroidTheme = context.getZCAndroidTheme()
        if (zcAndroidTheme != null) {
            setColorToCheckBox(context, zcAndroidTheme.colorPrimaryForText)
        }
    }

    private fun setColorToCheckBox(context: Context, color: Int) {
        // Rows are matched in order, so disabled wins over checked. An enabled, unchecked box
        // falls to the third row and gets Color.GRAY.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.decision_box_thumb_color),
            color,
            Color.GRAY
        )
        // Only the button drawable is tinted, not the text.
        buttonTintList = ColorStateList(states, colors)
    }
}

/*
 * Radio button that tints its button by state, as the check box does. The theme's
 * colorPrimaryForText is used for the checked state.
 */
package com.zoho.creator.ui.base.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

/**
 * Because attrs defaults to null, the view can also be built from code with just a context.
 */
class ZCRadioButton(context: Context, attrs: AttributeSet? = null) : AppCompatRadioButton(context, attrs) {

    /**
     * The init block runs for every construction. Without a ZC theme, no tint is set.
     */
    init {
        val zcAndroidTheme = context.getZCAndroidTheme()
        if (zcAndroidTheme != null) {
            setColorToCheckBox(zcAndroidTheme.colorPrimaryForText)
        }
    }

    /**
     * Uses the view's own context property, so unlike the check box versions it takes no context
     * argument.
     */
    private fun setColorToCheckBox(color: Int) {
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
        buttonTintList = ColorStateList(states, colors)
    }
}

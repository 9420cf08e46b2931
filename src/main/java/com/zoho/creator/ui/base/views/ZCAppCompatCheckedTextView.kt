/*
 * Checked text view that tints its compound drawables by state. The constructor takes
 * colorPrimaryForText from the context's ZC Android theme and passes it to setColorToCheckBox. If
 * there is no theme, the default tint stays.
 */
package com.zoho.creator.ui.base.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

class ZCAppCompatCheckedTextView: AppCompatCheckedTextView {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        val zcAndroidTheme = context.getZCAndroidTheme()
        if (zcAndroidTheme != null) {
            setColorToCheckBox(context, zcAndroidTheme.colorPrimaryForText)
        }
    }

    private fun setColorToCheckBox(context: Context, color: Int) {

        // ColorStateList uses the first row that matches, so the disabled row must come first. A
        // disabled, checked view therefore gets decision_box_thumb_color rather than the theme
        // color.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.decision_box_thumb_color),
            color,
            Color.LTGRAY
        )
        // Through TextViewCompat, the tint also reaches compound drawables on API levels where the
        // view has no native setter.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList(states, colors))
    }

}

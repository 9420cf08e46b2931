/*
 * Holds the colors, state lists and elevation for the Kanban report's column tabs and their
 * record-count badges. By default the constructor fills them from the theme. If told not to,
 * fields keep their plain initial values, and callers set them using the two internal builders for
 * color state lists and badge drawables. Both builders key on state_selected with an empty-state
 * fallback, so a tab's selected flag chooses between the two colors.
 */
package com.zoho.creator.ui.report.kanban

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable

import androidx.core.content.ContextCompat

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.ReportCustomProperties

class KanbanReportCustomProperties(
    private val context: Context,
    applyDefaultConfiguration: Boolean = true
) : ReportCustomProperties() {
    var tabTitleColor: ColorStateList? = null
    var tabIndicatorColor: Int = 0xffffffff.toInt()
    var tabBackgroundColor: Int = 0xff000000.toInt()
    var tabLayoutElevation: Float = ZCBaseUtil.dp2px(4, context).toFloat()
    var columnRecordCountTextColor: ColorStateList? = null
    var columnRecordCountTextBackground: StateListDrawable? = null
    /**
     * Alpha applied to a color to derive its unselected variant; the embed builder reuses it.
     */
    internal val defaultUnselectedAlpha = 0.35f

    init {
        val isDefaultConfigurationRequired = applyDefaultConfiguration
        if (isDefaultConfigurationRequired) {
            applyDefaultConfiguration()
        }
    }


    private fun applyDefaultConfiguration() {
        val mIsDarkMode = ZCBaseUtilKt.isDarkModeApplied(context)
        val mTextColorOnPrimary = context.getZCAndroidTheme()?.textColorOnPrimary ?: 0xffffffff.toInt()
        val mPrimaryColor = ZCBaseUtil.getThemeColor(context)
        // In dark mode tab text uses the theme text color. Otherwise it uses the text color on
        // primary, which falls back to opaque white when no theme is found.
        val mDarkModeTextColor = if (mIsDarkMode) ZCBaseUtilKt.getThemeTextColor(context) else mTextColorOnPrimary

        tabLayoutElevation = ZCBaseUtil.dp2px(4, context).toFloat()

        // Dark mode uses a fixed tab background resource; light mode uses the theme's primary
        // color.
        tabBackgroundColor = if (mIsDarkMode) ContextCompat.getColor(context, R.color.kanban_tab_background_color) else mPrimaryColor


        tabIndicatorColor = mDarkModeTextColor

        tabTitleColor = getTabColorStateList(
            selectedColor = mDarkModeTextColor,
            unSelectedColor = ZCBaseUtilKt.setAlphaToColor(mDarkModeTextColor, defaultUnselectedAlpha)
        )

        // Count text and badge swap colors between modes: dark mode puts on-primary text on a
        // primary badge, and light mode puts primary text on an on-primary badge.
        val recordCountColor = if (mIsDarkMode) mTextColorOnPrimary else mPrimaryColor
        columnRecordCountTextColor = if (mIsDarkMode) {
            // Dark mode fades unselected count text to 0.12 alpha rather than the default 0.35.
            getTabColorStateList(
                selectedColor = ZCBaseUtilKt.setAlphaToColor(recordCountColor, 0.9f),
                unSelectedColor = ZCBaseUtilKt.setAlphaToColor(recordCountColor, 0.12f),
            )
        }else {
            getTabColorStateList(
                selectedColor = recordCountColor,
                unSelectedColor = ZCBaseUtilKt.setAlphaToColor(recordCountColor, defaultUnselectedAlpha)
            )
        }

        val recordCountBgColor = if (mIsDarkMode) mPrimaryColor else mTextColorOnPrimary

        columnRecordCountTextBackground = getTabRecordCountBackground(
            recordCountBgColor,
            ZCBaseUtilKt.setAlphaToColor(recordCountBgColor, defaultUnselectedAlpha)
        )
    }

    internal fun getTabColorStateList(
        selectedColor: Int,
        unSelectedColor: Int
    ): ColorStateList {
        // Order matters: ColorStateList takes the first matching spec, and the empty array matches
        // every state, so it must come last.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),   // Selected state
            intArrayOf() // Default state
        )

        val colors = intArrayOf(
            selectedColor, // Selected color
            unSelectedColor  // Unselected color
        )

        // Create ColorStateList
        return ColorStateList(states, colors)
    }

    internal fun getTabRecordCountBackground(selectedColor: Int, unselectedColor: Int): StateListDrawable {
        val selectedDrawable = ZCBaseUtilKt.getGradientDrawable(
            selectedColor,
            0,
            ZCBaseUtil.dp2px(2, context)
        )

        val unselectedDrawable = ZCBaseUtilKt.getGradientDrawable(
            unselectedColor,
            0,
            ZCBaseUtil.dp2px(2, context)
        )

        // As with the color list, the empty-state drawable goes last because the first matching
        // state wins.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), selectedDrawable) // Selected state
            addState(intArrayOf(), unselectedDrawable) // Default (unselected) state
        }
    }
}

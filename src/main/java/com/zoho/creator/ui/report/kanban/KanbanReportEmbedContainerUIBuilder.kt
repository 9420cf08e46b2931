/*
 * Builds Kanban styling for a report embedded in another screen. It skips the default
 * configuration and sets the values itself: no footer shadow, flat tabs on the embed title-bar
 * color, then colors chosen by mode. Dark mode repeats the theme-derived colors of the default
 * configuration, while light mode uses fixed embed color resources.
 */
package com.zoho.creator.ui.report.kanban

import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.container.AbstractEmbedContainerUIBuilderForReport

internal class KanbanReportEmbedContainerUIBuilder(
    private val activity: ZCBaseActivity,
    fragment: ZCFragment,
    zcComponent: ZCComponent
) : AbstractEmbedContainerUIBuilderForReport<KanbanReportCustomProperties>(
    activity, fragment, zcComponent
), KanbanReportFragmentContainerUIBuilderHelper {
    override fun onResourceStatusUpdate(resource: Resource<*>) {

    }

    override fun getReportCustomProperties(reportProperties: ReportProperties?): KanbanReportCustomProperties {
        // Passing false skips the default configuration, so any field not set below keeps the
        // class's plain initial value.
        val kanbanReportCustomProperties = KanbanReportCustomProperties(activity, false)
        kanbanReportCustomProperties.isFooterShadowEnabled = false
        kanbanReportCustomProperties.tabLayoutElevation = 0f
        kanbanReportCustomProperties.tabBackgroundColor = ContextCompat.getColor(
            activity,
            R.color.embed_component_titlebar_bgcolor
        )
        // This branch mirrors the default configuration's dark-mode colors but keeps the embed tab
        // background set above.
        if (ZCBaseUtilKt.isDarkModeApplied(activity)) {
            val mDarkModeTextColor = ZCBaseUtilKt.getThemeTextColor(activity)
            val mPrimaryColor = ZCBaseUtil.getThemeColor(activity)
            // Falls back to opaque white when no theme is available.
            val mTextColorOnPrimary = activity.getZCAndroidTheme()?.textColorOnPrimary ?: 0xffffffff.toInt()

            kanbanReportCustomProperties.tabIndicatorColor = mDarkModeTextColor

            kanbanReportCustomProperties.tabTitleColor = kanbanReportCustomProperties.getTabColorStateList(
                selectedColor = mDarkModeTextColor,
                unSelectedColor = ZCBaseUtilKt.setAlphaToColor(
                    mDarkModeTextColor,
                    kanbanReportCustomProperties.defaultUnselectedAlpha
                )
            )

            // On-primary text at 0.9 alpha when selected and 0.12 otherwise, drawn over a
            // primary-colored badge set below.
            kanbanReportCustomProperties.columnRecordCountTextColor =
                kanbanReportCustomProperties.getTabColorStateList(
                    selectedColor = ZCBaseUtilKt.setAlphaToColor(mTextColorOnPrimary, 0.9f),
                    unSelectedColor = ZCBaseUtilKt.setAlphaToColor(mTextColorOnPrimary, 0.12f),
                )

            kanbanReportCustomProperties.columnRecordCountTextBackground =
                kanbanReportCustomProperties.getTabRecordCountBackground(
                    mPrimaryColor, ZCBaseUtilKt.setAlphaToColor(
                        mPrimaryColor,
                        kanbanReportCustomProperties.defaultUnselectedAlpha
                    )
                )
        } else {
            // Light mode uses fixed color resources in place of theme colors, so the indicator
            // matches the selected title color.
            kanbanReportCustomProperties.tabIndicatorColor = ContextCompat.getColor(
                activity, R.color.embed_kanban_selected_tab_titlecolor
            )
            kanbanReportCustomProperties.tabTitleColor = kanbanReportCustomProperties.getTabColorStateList(
                selectedColor = ContextCompat.getColor(
                    activity,
                    R.color.embed_kanban_selected_tab_titlecolor
                ),
                unSelectedColor = ContextCompat.getColor(
                    activity,
                    R.color.embed_kanban_unselected_tab_titlecolor
                )
            )
            // One color for every state, so count text does not change with selection; it matches
            // the tab background set above.
            kanbanReportCustomProperties.columnRecordCountTextColor = ColorStateList.valueOf(
                ContextCompat.getColor(activity, R.color.embed_component_titlebar_bgcolor)
            )
            // Badge backgrounds come from separate selected and unselected embed color resources
            // rather than an alpha-derived variant.
            kanbanReportCustomProperties.columnRecordCountTextBackground =
                kanbanReportCustomProperties.getTabRecordCountBackground(
                    ContextCompat.getColor(
                        activity,
                        R.color.embed_kanban_selected_tab_count_bgcolor
                    ),
                    ContextCompat.getColor(
                        activity,
                        R.color.embed_kanban_unselected_tab_count_bgcolor
                    )
                )
        }
        return kanbanReportCustomProperties
    }

}

/*
 * Fills the detail-view toolbar for one record. It inflates navigation_menu_summary, whose items
 * at indexes 0, 1 and 2 act as two action slots and an overflow item, and hides all three. It then
 * shows them according to the record's navigationMenuActionInSummary. A lone non-custom action
 * takes the first slot; otherwise EDIT and DELETE actions take the two slots, and the other
 * actions go into a popup opened from the overflow item. Every click, whether on a slot or in the
 * popup, goes to the helper's onClickForActionExecution with the record.
 */
package com.zoho.creator.ui.report.base.detailview

import android.graphics.Color
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.theme.ui.ZCTheme
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil

/**
 * mActivity supplies the theme colors, resources and popup context used while building the menu.
 */
class DetailViewFragmentToActivityContainerImpl(private val mActivity: ZCBaseActivity) :
    DetailViewFragmentContainerHelper {
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        record: ZCRecord?,
        fragmentView: View,
        detailViewFragmentHelper: DetailViewFragmentContainerHelper.DetailViewFragmentHelper
    ) {
        inflater.inflate(R.menu.navigation_menu_summary, menu)
        // Assumes the inflated menu has at least three items; the overflow's submenu is emptied
        // because its actions are shown through showPopupNavigationMenu instead.
        val popUp = menu.getItem(2).subMenu
        popUp.clear()
        val navigationMenuActionTwo = menu.getItem(0)
        val navigationMenuActionThree = menu.getItem(1)
        val navigationOverFlowMenu = menu.getItem(2)
        // All three items start hidden, so a missing report, record or action set leaves the
        // toolbar without them.
        navigationMenuActionTwo.isVisible = false
        navigationMenuActionThree.isVisible = false
        navigationOverFlowMenu.isVisible = false
        if (report != null && record != null) {
            val primaryThemeColor = ZCBaseUtilKt.getThemeColorForMenuIcon(mActivity,zcApp.themeColor)

            val menuIconColor = ZCTheme.getMenuIconColor(mActivity)
            val navigationMenuColor: Int
            // A theme value starting with "#", such as "#FFFFFF", is parsed; any other value falls
            // back to the app's theme color.
            if (menuIconColor.startsWith("#")){
                navigationMenuColor = Color.parseColor(menuIconColor)
            }else{
                navigationMenuColor = primaryThemeColor
            }
            val navigationMenuActionInSummary = record.navigationMenuActionInSummary
            // Returning here leaves all three items hidden.
            if (navigationMenuActionInSummary == null) {
                return
            }
            var visibleNavigationMenuActionCount = 0
            var actionItem: ZCAction? = null
            // Example: actions [EDIT] fill the first slot through actionItem; actions
            // [CUSTOM_ACTION] leave actionItem null, the loop below fills no slot, and the custom
            // action ends up in the overflow popup.
            if(navigationMenuActionInSummary.actions.size == 1 && navigationMenuActionInSummary.actions[0].type != ZCActionType.CUSTOM_ACTION) {
                actionItem = navigationMenuActionInSummary.actions[0]
            }
            if(actionItem != null) {
                val zcActionType = actionItem.type
                val navigationMenuActionTwoIcon =
                    ZCViewUtil.getStringForActionType(zcActionType, mActivity)
                ZCReportUIUtil.setNavigationMenuIconView(mActivity,navigationMenuActionTwo,navigationMenuActionTwoIcon, 0,
                    navigationMenuColor, primaryThemeColor!!, Color.WHITE).setOnClickListener {
                    // actionItem is a captured local var, so the lambda cannot smart-cast it and
                    // needs the !!.
                    detailViewFragmentHelper.onClickForActionExecution(actionItem!!, record)
                }
                navigationMenuActionTwo.title = ZCViewUtil.getActionNameForViewActions(report, zcActionType, mActivity)
                navigationMenuActionTwo.isVisible = true
                visibleNavigationMenuActionCount++
            }else{
                // If two EDIT actions are present, the later one's listener and title replace the
                // earlier one's, while the count still rises by two.
                for(actionInSummary in navigationMenuActionInSummary.actions){
                    if(actionInSummary.type == ZCActionType.EDIT) {
                        val navigationMenuActionTwoIcon =  ZCViewUtil.getStringForActionType(actionInSummary.type, mActivity)
                        ZCReportUIUtil.setNavigationMenuIconView(mActivity,navigationMenuActionTwo,navigationMenuActionTwoIcon, 0,
                            navigationMenuColor, primaryThemeColor!!, Color.WHITE).setOnClickListener {
                            detailViewFragmentHelper.onClickForActionExecution(actionInSummary!!, record)
                        }
                        navigationMenuActionTwo.title = ZCViewUtil.getActionNameForViewActions(report, actionInSummary.type, mActivity)
                        navigationMenuActionTwo.isVisible = true
                        visibleNavigationMenuActionCount++
                    }else if(actionInSummary.type == ZCActionType.DELETE) {
                        val navigationMenuActionThreeIcon =  ZCViewUtil.getStringForActionType(actionInSummary.type, mActivity)
                        ZCReportUIUtil.setNavigationMenuIconView(mActivity,navigationMenuActionThree,navigationMenuActionThreeIcon, 0,
                            navigationMenuColor, primaryThemeColor!!, Color.WHITE).setOnClickListener {
                            detailViewFragmentHelper.onClickForActionExecution(actionInSummary!!, record)
                        }
                        navigationMenuActionThree.title = ZCViewUtil.getActionNameForViewActions(report, actionInSummary.type, mActivity)
                        navigationMenuActionThree.isVisible = true
                        visibleNavigationMenuActionCount++
                    }
                }
            }

            // Example: [EDIT, DELETE, PRINT] gives a count of 2, which is below 3, so the overflow
            // item is shown with PRINT.
            if(navigationMenuActionInSummary.actions.size > visibleNavigationMenuActionCount){
                var startIndex = 0
                if(actionItem != null){
                    startIndex = 1
                }
                val navigationMenuOverflow = mActivity.resources.getString(R.string.icon_more)
                val navigationMenuOverflowView = ZCReportUIUtil.setNavigationMenuIconView(mActivity,navigationOverFlowMenu,navigationMenuOverflow, 0,
                    navigationMenuColor, primaryThemeColor!!, Color.WHITE)
                val reminingMenuItems: List<ZCAction> = if(actionItem != null){
                    navigationMenuActionInSummary.actions.subList(startIndex, navigationMenuActionInSummary.actions.size)
                }else{
                    // Without a lone action, the popup lists every action except EDIT and DELETE,
                    // in their original order.
                    navigationMenuActionInSummary.actions.filter{
                        it.type != ZCActionType.EDIT  &&  it.type != ZCActionType.DELETE
                    }
                }
                // Popup selections reach the same helper method as the slot buttons.
                val callback = object : ZCReportUIUtil.NavigationActionsPopupCallback {
                    override fun onActionClick(zcAction: ZCAction) {
                        detailViewFragmentHelper.onClickForActionExecution(zcAction, record)
                    }
                }
                navigationMenuOverflowView.setOnClickListener {
                    // The popup is built at click time, anchored to the overflow icon view, with
                    // fragmentView passed along.
                    ZCReportUIUtil.showPopupNavigationMenu(mActivity, fragmentView,report, reminingMenuItems, navigationMenuOverflowView, callback)
                }
                navigationOverFlowMenu.isVisible = true
            }
        }
    }

    /**
     * Returns a new default instance on every call.
     */
    override fun getDetailViewCustomProperties(): DetailViewCustomProperties {
        return DetailViewCustomProperties()
    }
}

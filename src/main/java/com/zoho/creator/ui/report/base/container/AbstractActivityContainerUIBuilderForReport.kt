/*
 * Drives the report screen's activity toolbar: the title with an optional dropdown arrow, a
 * custom-filter popup tied to the title, the navigation menu icons for record and bulk actions,
 * and the secondary mode label. configureTitleView resets the title view on every call, and
 * setCustomFilterView and removeCustomFilterView switch between its modes 100 and 99.
 * onCreateOptionsMenu inflates the navigation menu and then fills at most two slots: item 0 for
 * the primary action, and item 1 for either a second icon or a "more" popup. Views are looked up
 * by id on the activity on each call; only the filter view builder is kept between calls.
 */
package com.zoho.creator.ui.report.base.container

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.base.theme.ui.ZCTheme
import com.zoho.creator.ui.report.base.DefaultCustomFilterViewBuilder
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.interfaces.OnCustomFilterListener
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

/**
 * Subclasses fix the report custom properties type; the activity is held for all view lookups,
 * resources and theme queries.
 */
abstract class AbstractActivityContainerUIBuilderForReport<customProperties: ReportCustomProperties>
    (private val mActivity: ZCBaseActivity, fragmentListener: ZCFragmentListenerForContainer) :
    ReportFragmentContainerUIBuilderHelper<customProperties>{

    /**
     * Built once and reused, so each setCustomFilterView call builds a fresh popup menu from the
     * same builder.
     */
    private val customFilterViewBuilder = DefaultCustomFilterViewBuilder(mActivity)

    /**
     * The helper's custom navigation action wins; only when it returns null is the report's
     * default action fetched from ZCViewUtil with the flag false. Subclasses can override this
     * choice.
     */
    protected open fun getNavigationMenuActionInternal(zcComponent: ZCComponent, report: ZCReport, reportFragmentHelper : ReportFragmentHelper):ZCRecordAction{
        val recordAction = reportFragmentHelper.getCustomNavigationMenuAction()
        if(recordAction != null){
            return recordAction
        }
        return ZCViewUtil.getNavigationMenuAction(report, zcComponent.zcHtmlTag, false, mActivity)
    }

    override fun configureTitleView(titleStr: String){
        // Mode 99 shows the plain title with no compound drawable.
        configureTitleView(titleStr, 99)
    }

    // mode 99: plain title, mode 100: title with a dropdown arrow
    private fun configureTitleView(titleStr: String, mode: Int){
        // Density is only used to push the dropdown arrow down by 5 dp in mode 100.
        val density = mActivity.getResources().getDisplayMetrics().density
        val titleView = mActivity.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
        val spinner = mActivity.findViewById<View>(R.id.dropdown)
        // The last flag is true when no network is available, so the theme can style the title for
        // offline use.
        ZCBaseUtil.setTitleTextViewPropertiesFromTheme(titleView, true, null,false,!ZCBaseUtil.isNetworkAvailable(mActivity));
        // The separate dropdown view is hidden in both modes; the arrow, when needed, is drawn as
        // the title's right compound drawable.
        spinner?.setVisibility(View.GONE)
        titleView.setVisibility(View.VISIBLE)
        titleView.setHorizontallyScrolling(true)
        // Resets horizontal scroll so a long title shows from its start after being scrolled.
        titleView.setScrollX(0)
        titleView.setPadding(0, 0, ZCBaseUtil.dp2px(12, mActivity), 0)
        titleView.setCompoundDrawablePadding(ZCBaseUtil.dp2px(5, mActivity))

        titleView.setText(titleStr)
        // Any mode other than 99 or 100 leaves the existing compound drawables untouched.
        when(mode){
            100->{
                 val icon = FontIconDrawable(mActivity, mActivity.getString(R.string.icon_dropdown), 6, Color.WHITE)
                icon.setPadding(0,(5 * density).toInt(), 0, 0);
                // Tinting with the title's current text color overrides the white given at
                // creation, so the arrow matches the themed title text.
                val colorFilter =  PorterDuffColorFilter(titleView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP)
                icon.setColorFilter(colorFilter)
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

            }
            99->{
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    override fun setCustomFilterView(zcReport: ZCReport, listener: OnCustomFilterListener) {
        // The title starts as the report name with the dropdown arrow, before any filter is
        // chosen.
        configureTitleView(zcReport.componentName, 100)
        val titleView = mActivity.findViewById<ZCCustomTextView>(R.id.actionBarTitle)
        val anchorFilterView = mActivity.findViewById<View>(R.id.dummyview_for_popup_location)
        // The anchor view must be visible so the popup has a location to open at.
        anchorFilterView.visibility = View.VISIBLE
        val menu = customFilterViewBuilder.showAsPopupMenu(zcReport,anchorFilterView){
            // A null selection restores the report name as the title, and the listener still
            // receives null.
            titleView.setText(it?.getName() ?: zcReport.componentName)
            listener.onCustomFilterSelected(it)
        }
        // The title and the whole custom toolbar layout both open the same popup menu.
        titleView.setOnClickListener { menu.show() }
        mActivity.findViewById<View>(R.id.tool_bar_custom_layout)?.setOnClickListener { menu.show() }
    }

    /**
     * Undoes setCustomFilterView: hides the anchor, drops both click listeners and restores the
     * plain title; null-safe lookups let this run when the views are absent.
     */
    override fun removeCustomFilterView(zcReport: ZCReport) {
        mActivity.findViewById<View>(R.id.dummyview_for_popup_location)?.visibility = View.GONE
        mActivity.findViewById<View>(R.id.actionBarTitle)?.setOnClickListener(null)
        mActivity.findViewById<View>(R.id.tool_bar_custom_layout)?.setOnClickListener(null)
        configureTitleView(zcReport.componentName, 99)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
        zcApp: ZCApplication,
        zcComponent: ZCComponent,
        report: ZCReport?,
        fragmentView : View,
        reportFragmentHelper : ReportFragmentHelper
    ) {
        // Slot 0 holds the primary action and slot 1 holds a second action or "more". Both are
        // hidden first and only shown once filled, so a null report leaves both hidden.
        inflater.inflate(R.menu.navigation_menu, menu)
        val moreMenu = menu.getItem(1)
        // Submenu entries from the resource are cleared; extra actions are shown through a popup
        // instead.
        moreMenu.getSubMenu().clear()
        val menuitem = menu.getItem(0)
        val moreTabItem = menu.getItem(1)
        menuitem.setVisible(false)
        moreTabItem.setVisible(false)

        if (report != null) {
            // In dark mode, the icon background comes from the theme color and the foreground from
            // the color on the app theme. In light mode, the background is white and the
            // foreground is the computed menu icon color.
            var color = ZCBaseUtilKt.getThemeColorForMenuIcon(mActivity, zcApp.themeColor)
            val colorOnAppThemeColor: Int
            val themeColor: Int
            if (ZCBaseUtilKt.isDarkMode(mActivity)) {
                themeColor = ZCBaseUtil.getThemeColor(mActivity)
                colorOnAppThemeColor = ZCBaseUtilKt.getColorOnAppThemeColor(mActivity)
            } else {
                colorOnAppThemeColor = color
                themeColor = Color.WHITE
            }
            val actionBarMenuIconColor = ZCTheme.getMenuIconColor(mActivity)
            // The theme's menu icon color replaces the icon color only if it is a "#" string, for
            // example "#FF0000"; otherwise the computed color stays.
            if (actionBarMenuIconColor.startsWith("#")) {
                color = Color.parseColor(actionBarMenuIconColor)
            }

            // A pending bulk action takes slot 0 alone with no count badge, and slot 1 stays
            // hidden.
            if (reportFragmentHelper.getBulkActionIfBulkAction() != null) {
                val action = reportFragmentHelper.getBulkActionIfBulkAction()!!
                val iconName =  ZCViewUtil.getStringForActionType(action.type, mActivity)
                ZCReportUIUtil.setNavigationMenuIconView(mActivity, menuitem, iconName, 0, color, colorOnAppThemeColor, themeColor)
                    .setOnClickListener { reportFragmentHelper.onClickForBulkActionExecutionAfterSelection(action) }
                menuitem.setTitle(ZCViewUtil.getActionNameForViewActions(report, action.type, mActivity))
                menuitem.setVisible(true)
            }else{

                // The first visible navigation action fills slot 0, with a badge count taken from
                // the report for that action.
                val recordAction = getNavigationMenuActionInternal(zcComponent, report, reportFragmentHelper)
                val zcAction = ZCReportUIUtil.getFirstVisibleNavigationAction(recordAction)

                if (zcAction != null) {
                    val iconName =  ZCViewUtil.getStringForActionType(zcAction.type, mActivity)
                    val count = ZCReportUIUtil.getCountForReportAction(report, zcAction)
                    ZCReportUIUtil.setNavigationMenuIconView(mActivity, menuitem, iconName, count, color, colorOnAppThemeColor, themeColor)
                        .setOnClickListener { reportFragmentHelper.onClickForActionExecution(zcAction) }
                    menuitem.setTitle(ZCViewUtil.getActionNameForViewActions(report, zcAction.type, mActivity))
                    menuitem.setVisible(true)
                }

                // A second icon is used only when a first visible action exists, the record action
                // has exactly two actions, and the type at index 1 can be shown as an icon.
                if (zcAction != null && recordAction.actions.size == 2 && ZCReportUIUtil.isNavigationActionCanBeShownAsIcon((recordAction.actions.get(1) as ZCAction).type)) {
                    val secondMenuItem = menu.getItem(1)
                    val secondZCAction = recordAction.actions.get(1) as ZCAction
                    val iconName =  ZCViewUtil.getStringForActionType(secondZCAction.type, mActivity)

                    ZCReportUIUtil.setNavigationMenuIconView(mActivity, secondMenuItem, iconName, ZCReportUIUtil.getCountForReportAction(report, secondZCAction), color, colorOnAppThemeColor, themeColor)
                        .setOnClickListener { reportFragmentHelper.onClickForActionExecution(secondZCAction) }
                    secondMenuItem.setTitle(ZCViewUtil.getActionNameForViewActions(report, secondZCAction.type, mActivity))
                    secondMenuItem.setVisible(true)

                } else if (!recordAction.actions.isEmpty() && (zcAction == null || recordAction.actions.size > 1)) {
                    val isFirstItemAlsoShown: Boolean = if (zcAction != null) true else false
                    val iconName = mActivity.getResources().getString(R.string.icon_more)
                    val menuView = ZCReportUIUtil.setNavigationMenuIconView(mActivity, moreTabItem, iconName, 0, color, colorOnAppThemeColor, themeColor)
                    val popUpCallBack = object: ZCReportUIUtil.NavigationActionsPopupCallback {
                        override fun onActionClick(action: ZCAction) {
                            // EXPORT opens a second export popup anchored to the same "more" icon,
                            // reusing this callback for its choices.
                            if (action.type == ZCActionType.EXPORT) {
                                ZCReportUIUtil.showExportPopupNavigationMenu(mActivity, fragmentView, report, menuView, this)
                            } else {
                                reportFragmentHelper.onClickForActionExecution(action)
                            }
                        }
                    }
                    // The popup is built on each click, from the recordAction captured when the
                    // menu was created.
                    menuView.setOnClickListener {
                        ZCReportUIUtil.showPopupNavigationMenu(mActivity, fragmentView, report, if (isFirstItemAlsoShown)  1 else 0, recordAction, menuView, popUpCallBack)
                    }
                    moreTabItem.setVisible(true)
                }
            }
        }
    }

    override fun toggleOfflineAndOnlineMode(isFullProductMode: Boolean, showModeText: Boolean) {
        // The activity applies its own mode change first. The secondary title then gets a fixed
        // font size and is visible only in full product mode.
        mActivity.toggleOfflineAndOnlineMode(isFullProductMode, showModeText)
        val modeView = mActivity.findViewById<ZCCustomTextView>(R.id.actionBarSecondaryTitleView)
        modeView.setIsFixedFontSize(true)
        if(isFullProductMode){
            modeView.visibility = View.VISIBLE
        }
        else{
            modeView.visibility = View.GONE
        }
    }
}

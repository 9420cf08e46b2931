/*
 * Builds the header bar of a report embedded in a page: its title, a custom-filter dropdown and
 * inline action icons. The embedding component's HTML tag decides what is shown:
 * configureTitleView sets title visibility, setCustomFilterView turns the title into a popup
 * trigger, and removeCustomFilterView undoes that. onCreateOptionsMenu first lets
 * updateInlineViewHeaderMenuActions place the filter, single-action and overflow icons, then reads
 * their visibility to set the title's end margin and possibly hide the header. Every view lookup
 * goes through the fragment's view, so these calls need that view to exist already.
 */
package com.zoho.creator.ui.report.base.container

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.MarginLayoutParamsCompat
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.DefaultCustomFilterViewBuilder
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.interfaces.OnCustomFilterListener
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentContainerUIBuilderHelper
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper

/**
 * Header behaviour shared by embedded report containers; subclasses can change which actions
 * appear by overriding updateInlineViewHeaderMenuActions or getNavigationMenuActionInternal.
 */
abstract class AbstractEmbedContainerUIBuilderForReport<customProperties : ReportCustomProperties>(private val mActivity: ZCBaseActivity,private val fragment:ZCFragment,private val zcComponent:ZCComponent):
    ReportFragmentContainerUIBuilderHelper<customProperties> {

    /**
     * One builder instance serves every call to setCustomFilterView, which creates its popup menu.
     */
    private val customFilterViewBuilder = DefaultCustomFilterViewBuilder(mActivity)

    /**
     * Delegates height setup to the report utility; by its name, that utility acts only when the
     * container height is unavailable.
     */
    override fun onFragmentViewCreated(fragmentView:View,containerView:ViewGroup?){
        ZCReportUIUtil.configureEmbedPageFragmentContainerHeightIfUnavailable(mActivity,fragmentView,containerView)
    }

    override fun configureTitleView(titleStr:String){
        // The `!!` throws if the fragment has no view yet, so this must run after view creation.
        val rootView = this.fragment.view!!
        val titleLayout = rootView.findViewById<View>(R.id.individual_view_title_layout) as RelativeLayout
        val titleTextView = titleLayout.findViewById<ZCCustomTextView>(R.id.individual_view_title_textview)
        val embedTabularZcHtmlTag = zcComponent.zcHtmlTag
        // With no HTML tag on the component, the title layout keeps whatever visibility the XML
        // gave it.
        if (embedTabularZcHtmlTag != null) {
            if (embedTabularZcHtmlTag.hasTitle) {
                titleLayout.visibility = View.VISIBLE
                titleTextView.visibility = View.VISIBLE
                val title: String
                // Underscores become spaces, so a component named "Order_Items" shows as "Order
                // Items"; an empty or null name shows a blank title.
                title = if (TextUtils.isEmpty(zcComponent.componentName)) {
                    ""
                } else {
                    zcComponent.componentName.replace(Regex("_"), " ")
                }
                titleTextView.text = title
                // A header color of -1 keeps the title's default color.
                if (embedTabularZcHtmlTag.headerTextColor != -1) {
                    titleTextView.setTextColor(embedTabularZcHtmlTag.headerTextColor)
                }
            } else {
                // Without a title, the layout stays visible only when header menu icons are
                // allowed, with the text view removed so it takes no space.
                if (embedTabularZcHtmlTag.isHeaderMenuAllowed) {
                    titleTextView.visibility = View.GONE
                    titleLayout.visibility = View.VISIBLE
                } else {
                    titleLayout.visibility = View.GONE
                }
            }
        }
    }

    override fun setCustomFilterView(zcReport: ZCReport,listener:OnCustomFilterListener){
        // Returns quietly when the view is gone, unlike configureTitleView.
        val fragmentView = this.fragment.view ?: return
        val zcHtmlTag = zcComponent.zcHtmlTag

        val titleTextView = fragmentView.findViewById<ZCCustomTextView>(R.id.individual_view_title_textview)
        // A dropdown glyph drawn from the icon font at size 6, placed to the right of the title to
        // show that the title opens the filter list.
        val icon = FontIconDrawable(mActivity, mActivity.resources.getString(R.string.icon_dropdown), 6, ContextCompat.getColor(mActivity, R.color.embed_component_titlebar_textcolor))
        icon.setPadding(ZCBaseUtil.dp2px(8, mActivity), ZCBaseUtil.dp2px(5, mActivity), 0, 0)
        // The glyph is tinted to match the title: the tag's header color when set, else the
        // default title-bar text color.
        if (zcHtmlTag != null && zcHtmlTag.headerTextColor != -1) {
            icon.colorFilter = PorterDuffColorFilter(zcHtmlTag.headerTextColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            icon.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(mActivity, R.color.embed_component_titlebar_textcolor), PorterDuff.Mode.SRC_ATOP)
        }
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
        // The popup is built once, here, and reused on every title click; the callback runs when a
        // filter is picked.
        val popupMenu = customFilterViewBuilder.showAsPopupMenu(zcReport,titleTextView) { zcCustomFilter ->
            titleTextView.text = zcCustomFilter?.getName() ?: zcReport.componentName
            listener.onCustomFilterSelected(zcCustomFilter)
        }
        titleTextView.setOnClickListener {
            popupMenu.show()
        }
    }

    /**
     * Reverses setCustomFilterView by clearing the click handler and the dropdown glyph; it does
     * nothing when the view or title is missing.
     */
    override fun removeCustomFilterView(zcReport: ZCReport) {
        val fragmentView = this.fragment.view
        val titleTextView: TextView? = fragmentView?.findViewById<ZCCustomTextView>(R.id.individual_view_title_textview)
        if (titleTextView != null) {
            titleTextView.setOnClickListener(null)
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }
    override fun onCreateOptionsMenu(menu:Menu,inflater:MenuInflater,zcApp:ZCApplication,
                                     zcComponent:ZCComponent, report:ZCReport?, fragmentView:View,reportFragmentHelper:
                                     ReportFragmentHelper) {
        val inlineViewHeaderMenuLayout = fragmentView.findViewById<View>(R.id.individual_view_title_layout)
        val inlineViewHeaderMenuActionLayout = inlineViewHeaderMenuLayout.findViewById<View>(R.id.action_icon_layout)
        val inlineViewOverflowActionIcon = inlineViewHeaderMenuLayout.findViewById<View>(R.id.inlineview_moreicon) as ZCCustomTextView
        val inlineViewActionIcon = inlineViewHeaderMenuLayout.findViewById<View>(R.id.inlineview_first_action_icon) as ZCCustomTextView
        val embedComponentZcHTMLTag = zcComponent.zcHtmlTag
        // Must run before the visibility checks below, because it sets the visibility of the icons
        // those checks read.
        updateInlineViewHeaderMenuActions(fragmentView, zcComponent, report, inlineViewHeaderMenuLayout, inlineViewActionIcon, inlineViewOverflowActionIcon, reportFragmentHelper)

        // Right margin fix
        val titleTextView = fragmentView.findViewById<View>(R.id.individual_view_title_textview) as ZCCustomTextView
        // The cast assumes the title sits directly inside a FrameLayout.
        val layoutParams = titleTextView.layoutParams as FrameLayout.LayoutParams
        // With no icon visible at the end of the header, the title gets a 10dp end margin; when
        // any icon is shown, the icons provide the spacing and the margin is 0.
        val rightMarginInDps = if (inlineViewActionIcon.visibility != View.VISIBLE && inlineViewOverflowActionIcon.visibility != View.VISIBLE && inlineViewHeaderMenuActionLayout.visibility != View.VISIBLE) {
            // Hide the header when it has nothing to show
            if (report == null || (embedComponentZcHTMLTag != null && !embedComponentZcHTMLTag.hasTitle && (!embedComponentZcHTMLTag.isAutoFilterAllowed || report.customFilters.isEmpty()))) {
                inlineViewHeaderMenuLayout.visibility = View.GONE
            }
            10
        } else {
            0
        }
        // dp2px turns the dp value into pixels, and the compat setter sets the end margin so it
        // follows layout direction.
        MarginLayoutParamsCompat.setMarginEnd(layoutParams, ZCBaseUtil.dp2px(rightMarginInDps, mActivity))
        titleTextView.layoutParams = layoutParams
    }

    protected open fun updateInlineViewHeaderMenuActions(fragmentView:View, component:ZCComponent, zcReport:ZCReport?, inlineViewHeaderLayout:View,
                                                         inlineViewActionIcon:ZCCustomTextView, inlineViewOverflowIcon:ZCCustomTextView,reportFragmentHelper:ReportFragmentHelper) {
        val inlineviewFirstActionIconLayout = inlineViewHeaderLayout.findViewById<View>(R.id.action_icon_layout)


        // In dark mode both icon glyphs take the theme text color instead of their layout color.
        if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
            val color = ZCBaseUtilKt.getThemeTextColor(mActivity)
            inlineViewActionIcon.setTextColor(color)
            inlineViewOverflowIcon.setTextColor(color)
        }
        var navigationMenuAction: ZCRecordAction? = null
        if (zcReport != null) {
            navigationMenuAction = getNavigationMenuActionInternal(zcComponent,zcReport,reportFragmentHelper).clone()
        }
        // Only map reports with filters get a separate filter icon: the first FILTER action is
        // taken out of the action list, so the overflow popup does not show it again.
        if (zcReport != null && zcReport.type === ZCComponentType.MAP && !zcReport.filters.isEmpty() && navigationMenuAction != null) {
            val actions = navigationMenuAction.actions
            var filterAction: ZCAction? = null
            for (action in actions) {
                if (action.type === ZCActionType.FILTER) {
                    filterAction = action
                    break
                }
            }
            if (filterAction != null) {
                actions.remove(filterAction)
                setupActionIconWithCountInInline(zcReport, inlineviewFirstActionIconLayout, filterAction,reportFragmentHelper)
                inlineviewFirstActionIconLayout.visibility = View.VISIBLE
            } else {
                inlineviewFirstActionIconLayout.visibility = View.GONE
            }
        } else {
            inlineviewFirstActionIconLayout.visibility = View.GONE
        }
        // Whatever actions remain after the filter is taken out decide the other two icons; an
        // empty list hides both.
        if (zcReport != null && navigationMenuAction != null && !navigationMenuAction.actions.isEmpty()) {
            val bulkAction: ZCAction? = reportFragmentHelper.getBulkActionIfBulkAction()
            // While a bulk action is pending, the overflow slot shows that action's glyph and runs
            // it on click, and the single-action icon is hidden.
            if (bulkAction != null) {
                inlineViewOverflowIcon.text = ZCViewUtil.getStringForActionType(bulkAction.type, mActivity)
                inlineViewOverflowIcon.setOnClickListener { view: View? ->
                    reportFragmentHelper.onClickForBulkActionExecutionAfterSelection(bulkAction)
                }
                inlineViewOverflowIcon.visibility = View.VISIBLE
                inlineViewActionIcon.visibility = View.GONE
            } else {
                // The first visible navigation action gets its own icon and runs directly on
                // click.
                val firstVisibleNavigationAction: ZCAction? = ZCReportUIUtil.getFirstVisibleNavigationAction(navigationMenuAction)
                if (firstVisibleNavigationAction != null) {
                    inlineViewActionIcon.text = ZCViewUtil.getStringForActionType(firstVisibleNavigationAction.type, mActivity)
                    inlineViewActionIcon.setOnClickListener { view: View? ->
                        reportFragmentHelper.onClickForActionExecution(firstVisibleNavigationAction)
                    }
                    inlineViewActionIcon.visibility = View.VISIBLE
                } else {
                    inlineViewActionIcon.visibility = View.GONE
                }
                // The overflow is hidden only when one action exists and it already has its own
                // icon; for example, three actions with a visible first one show both icons.
                if (firstVisibleNavigationAction != null && navigationMenuAction.actions.size <= 1) {
                    inlineViewOverflowIcon.visibility = View.GONE
                } else {
                    inlineViewOverflowIcon.text = mActivity.resources.getString(R.string.icon_more)
                    // Export does not run at once; it opens a second popup of export choices,
                    // passing this same callback so choices made there are handled here.
                    val navigationActionsPopupCallback: ZCReportUIUtil.NavigationActionsPopupCallback = object : ZCReportUIUtil.NavigationActionsPopupCallback {
                        override fun onActionClick(action: ZCAction) {
                            if (action.type === ZCActionType.EXPORT) {
                                ZCReportUIUtil.showExportPopupNavigationMenu(mActivity, fragmentView, zcReport, inlineViewOverflowIcon, this)
                            } else {
                                reportFragmentHelper.onClickForActionExecution(action)
                            }
                        }
                    }
                    // The start index passed is 1 when the first action already has its own icon,
                    // else 0.
                    inlineViewOverflowIcon.setOnClickListener { view: View? ->
                        ZCReportUIUtil.showPopupNavigationMenu(mActivity, fragmentView, zcReport, if (firstVisibleNavigationAction != null) 1 else 0, navigationMenuAction, inlineViewOverflowIcon, navigationActionsPopupCallback)
                    }
                    inlineViewOverflowIcon.visibility = View.VISIBLE
                }
            }
        } else {
            inlineViewActionIcon.visibility = View.GONE
            inlineViewOverflowIcon.visibility = View.GONE
        }
    }

    /**
     * Fills the filter icon layout: the action's glyph plus a badge with the filtered count, and a
     * click handler that runs the action.
     */
    private fun setupActionIconWithCountInInline(report: ZCReport, view: View, action: ZCAction,helper: ReportFragmentHelper) {
        var count = 0
        // Only FILTER actions get a count; any other type keeps 0, so its badge is hidden.
        if (action.type == ZCActionType.FILTER) {
            count = ZCViewUtil.getFilteredCount(report)
        }
        val actionImageView: ZCCustomTextView = view.findViewById(R.id.actionbar_menu_image)
        actionImageView.text = ZCViewUtil.getStringForActionType(action.type, mActivity)
        actionImageView.setTextColor(ContextCompat.getColor(mActivity, R.color.embed_component_titlebar_iconcolor))
        if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
            actionImageView.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
        }
        val notificationCountTV: ZCCustomTextView = view.findViewById(R.id.actionbar_notifcation_textview)
        notificationCountTV.setIsFixedFontSize(true)
        // The badge text is white in light mode; in dark mode it uses the color meant for text on
        // the app theme color.
        notificationCountTV.setTextColor(if (ZCBaseUtilKt.isDarkMode(mActivity)) ZCBaseUtilKt.getColorOnAppThemeColor(mActivity) else Color.WHITE)
        notificationCountTV.setTextStyle(ZCCustomTextStyle.BOLD)
        notificationCountTV.text = count.toString()
        // A zero count hides the badge, so it appears only when filters are active.
        if (count > 0) {
            notificationCountTV.visibility = View.VISIBLE
        } else {
            notificationCountTV.visibility = View.GONE
        }
        if (notificationCountTV.layoutParams is ViewGroup.MarginLayoutParams) {
            val marginLayoutParams = notificationCountTV.layoutParams as ViewGroup.MarginLayoutParams
            // The margins are 7dp top and 9dp end, converted by screen density; at density 2.0
            // they become 14px and 18px.
            marginLayoutParams.setMargins(0, (mActivity.resources.displayMetrics.density * 7).toInt(), (9 * mActivity.resources.displayMetrics.density).toInt(), 0)
        }
        // The cast assumes the badge's layout background is a GradientDrawable; it is tinted with
        // the app theme color.
        val notificationCountBg = notificationCountTV.background as GradientDrawable
        notificationCountBg.setColor(ZCBaseUtil.getThemeColor(mActivity))
        view.setOnClickListener { helper.onClickForActionExecution(action) }
    }


    /**
     * A navigation action supplied by the helper takes precedence; otherwise one is derived from
     * the report and the component's HTML tag.
     */
    protected open fun getNavigationMenuActionInternal(zcComponent:ZCComponent,report:ZCReport,reportFragmentHelper:
    ReportFragmentHelper): ZCRecordAction {
        return reportFragmentHelper.getCustomNavigationMenuAction() ?: ZCViewUtil.getNavigationMenuAction(report, zcComponent.zcHtmlTag, true, mActivity)
    }

    /**
     * Left empty, so offline and online changes do not change the embedded header.
     */
    override fun toggleOfflineAndOnlineMode(isOfflineEnabled: Boolean, isConnected: Boolean) {
    }
}

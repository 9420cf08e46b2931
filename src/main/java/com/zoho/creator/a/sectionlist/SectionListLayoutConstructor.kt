/*
 * Abstract base for a section-list screen that splits the work between subclass hooks and a shared
 * default handler. Subclasses must implement layout construction, back-press handling, data
 * refresh and component loading. Open hooks, which by default do nothing or return false or null,
 * let them take over toolbar setup, error handling and offline-entry updates. For errors, the
 * subclass hook runs first and the default handler runs only when the hook returns false.
 * configureToolbar must run before resetActionBarTitle, because it creates the view holder that
 * the reset reads.
 */
package com.zoho.creator.a.sectionlist

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.RelativeLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.ui.ZCTheme

abstract class SectionListLayoutConstructor(protected val activity: ZCBaseActivity, protected val viewModel: ApplicationDashboardViewModel) {
    /**
     * Looks up the toolbar's child views by id once. Any of them can be null if the toolbar layout
     * lacks that id, so every later use goes through safe calls.
     */
    private class ToolBarViewHolder(mToolbar: CustomSupportToolbar) {
        val titleTextView: ZCCustomTextView? = mToolbar.findViewById(R.id.actionBarTitle)
        val dropDownTextView: ZCCustomTextView? = mToolbar.findViewById(R.id.dropdown)
        val actionBarTitleRecordSummarySecondaryParentLayout: View? = mToolbar.findViewById(R.id.actionBarTitleRecordSummarySecondaryParentRelativeLayout)
        val secondaryTextView: ZCCustomTextView? = mToolbar.findViewById(R.id.actionBarSecondaryTitleView)
    }

    /**
     * Built when the object is constructed, so it exists before any subclass code runs. Its
     * callback sends offline-entry updates back into this instance's onOfflineEntryDataUpdate.
     */
    private val defaultUIHandler: DefaultSectionListLayoutHandler = DefaultSectionListLayoutHandler(activity, viewModel, DefaultUIHandlerCallback())

    private var toolbarViewHolder: ToolBarViewHolder? = null
    /**
     * The setter is private, so only configureToolbar changes which toolbar is held.
     */
    protected var mToolbar: CustomSupportToolbar? = null
        private set
    /**
     * Declared inner so it can reach the enclosing constructor and call its protected hook.
     */
    inner class DefaultUIHandlerCallback {
        fun sendOfflineEntryDataUpdateCallback(model: ApplicationDashboardViewModel.OfflineEntryDataModel?) {
            this@SectionListLayoutConstructor.onOfflineEntryDataUpdate(model)
        }
    }

    abstract fun constructLayoutUI()

    abstract fun interceptBackPress(): Boolean

    abstract fun setOrRefreshData(sectionList: List<ZCSection>, refreshAllUI: Boolean)

    abstract fun loadComponent(component: ZCComponent, isUserActionEvent: Boolean)

    open fun getEnvironmentConfigureLayout(): EnvironmentConfigureLayout? {
        return null
    }

    open protected fun onOfflineEntryDataUpdate(model: ApplicationDashboardViewModel.OfflineEntryDataModel?) {
    }

    open fun updateNotificationCount(count: Int) {
    }

    /**
     * Whatever this returns becomes configureToolbar's return value.
     */
    protected open fun internalConfigureToolbar(toolbar: CustomSupportToolbar): Boolean {
        return false
    }

    /**
     * The settings and notification checks below use the same three conditions, so all three
     * layouts appear or disappear together.
     */
    fun isShowOfflineLayout(context: Context): Boolean {
        return viewModel.isSingleCreatorWorkApp || ZCBaseUtil.isCustomerPortalApp(context) || ZCBaseUtil.isIndividualMobileCreatorApp(context)
    }

    protected fun isShowSettingsLayout(context: Context): Boolean {
        return viewModel.isSingleCreatorWorkApp || ZCBaseUtil.isCustomerPortalApp(context) || ZCBaseUtil.isIndividualMobileCreatorApp(context)
    }

    protected fun isShowNotificationLayout(context: Context): Boolean {
        return viewModel.isSingleCreatorWorkApp || ZCBaseUtil.isCustomerPortalApp(context) || ZCBaseUtil.isIndividualMobileCreatorApp(context)
    }

    open fun onToggleOfflineAndOnlineSectionList(isOnline: Boolean) {
    }

    /**
     * Return true to mark the error as handled, which keeps the default handler from also
     * processing it.
     */
    protected open fun internalHandleError(errorData: ErrorData): Boolean {
        return false
    }

    fun initDefaultHandler() {
        defaultUIHandler.initUIObjects()
    }

    /**
     * Replaces both the toolbar and its view holder. Passing null clears the holder, so later
     * resetActionBarTitle calls change nothing, and the method returns false without calling the
     * hook.
     */
    fun configureToolbar(mToolbar: CustomSupportToolbar?): Boolean {
        this.mToolbar = mToolbar
        if (mToolbar != null) {
            toolbarViewHolder = ToolBarViewHolder(mToolbar)
            return internalConfigureToolbar(mToolbar)
        } else {
            toolbarViewHolder = null
            return false
        }
    }

    /**
     * The subclass gets the first chance; the default handler sees the error only if
     * internalHandleError returned false.
     */
    fun handleError(errorData: ErrorData) {
        if (!internalHandleError(errorData)) {
            defaultUIHandler.handleError(errorData)
        }
    }

    protected fun configureOfflineEntriesLayout(root: RelativeLayout?) {
        defaultUIHandler.configureOfflineEntriesLayout(root)
    }

    /**
     * Hides the secondary title views and the dropdown, and re-applies the theme's title-bar text
     * colour to the dropdown.
     */
    fun resetActionBarTitle() {
        toolbarViewHolder?.actionBarTitleRecordSummarySecondaryParentLayout?.visibility = View.GONE
        toolbarViewHolder?.secondaryTextView?.visibility = View.GONE
        toolbarViewHolder?.dropDownTextView?.apply {
            setTextColor(ZCBaseUtilKt.convertColorFromZCTheme(activity, ZCTheme.getTitleBarTextColor(activity)))
            visibility = View.GONE
        }
        toolbarViewHolder?.titleTextView?.apply {
            // Clears any click listener and compound drawables that an earlier screen left on the
            // title.
            setOnClickListener(null)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            setHorizontallyScrolling(true)
            // Horizontal scrolling together with ScrollingMovementMethod lets a long title scroll;
            // setting scrollX to 0 returns it to the start.
            scrollX = 0
            movementMethod = ScrollingMovementMethod.getInstance()
            // The last argument is true when no network is available, so the title's theme styling
            // follows the current connectivity.
            ZCBaseUtil.setTitleTextViewPropertiesFromTheme(this, true, null, false, !ZCBaseUtil.isNetworkAvailable(activity))
        }
    }
}

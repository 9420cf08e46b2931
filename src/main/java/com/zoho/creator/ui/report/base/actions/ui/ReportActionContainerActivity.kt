/*
 * Shows one report action screen inside a toolbar activity. The screen is picked from the
 * "REPORT_ACTION_SCREEN" intent extra, and the fragment receives all of the intent's extras. The
 * toolbar's done and back/cancel layouts send clicks through
 * ReportActionFragmentToActivityContainerDefaultImpl to the fragment on top of its stack. That
 * fragment may intercept the click, or return a result and be popped. Attached listener fragments
 * receive that helper only once onCreate has built it. The companion method asks the user to
 * confirm before criteria are cleared.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.content.res.Resources
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportActionFragmentToActivityContainerDefaultImpl

class ReportActionContainerActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    /**
     * The override is needed because more than one supertype is involved, and it delegates
     * explicitly to the AndroidUIModeOverridableHelper implementation.
     */
    override fun getZCApplicationInstance() = super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()

    /**
     * Assigned only in onCreate when a current report exists; the click listeners and
     * onAttachFragment read it, so onAttachFragment checks isInitialized first.
     */
    private lateinit var fragmentContainerHelperImpl: ReportActionFragmentToActivityContainerDefaultImpl
    /**
     * Stays null when onCreate returns before the layout is set, so onToggleOfflineAndOnlineMode
     * may receive null here.
     */
    private var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fontScale = android.provider.Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1.0f)

        val zcReport = ZOHOCreator.currentView
        // When this reports true, creation stops and neither the layout nor the helper is set up.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) return

        // With no current report the activity sets no layout and adds no fragment.
        if (zcReport != null) {
            ZCBaseUtil.setTheme(ZCBaseUtil.getThemeColorType(), this)
            setContentView(R.layout.activity_report_action_container)
            mToolbar = findViewById(R.id.activityToolBar)
            setSupportActionBar(mToolbar)
            ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 3, "")

            if (zcReport.isShowingOfflineView) {
                super.toggleOfflineAndOnlineMode(zcReport.isShowingOfflineView, ZCBaseUtil.isNetworkAvailable(this))
            }

            // Setting listeners before the helper exists is fine, because they read it only on
            // click.
            setListenerForToolbarButtons(mToolbar!!)
            // Must be built before the fragment transaction below, so onAttachFragment finds it
            // initialized when that fragment attaches.
            fragmentContainerHelperImpl = ReportActionFragmentToActivityContainerDefaultImpl(this)

            val container_place = findViewById<FrameLayout>(R.id.fragment_place)
            val fragment: Fragment? = getFragment(intent.getStringExtra("REPORT_ACTION_SCREEN"))

            if (fragment != null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(container_place.getId(), fragment, "report_action_container_main_fragment")
                // Unlike a plain commit, this does not throw if the activity's state has already
                // been saved.
                transaction.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Fragments attached before the helper is created in onCreate receive nothing, including any
     * attached during super.onCreate.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ReportActionFragmentContainerHelper.ActionFragmentListener) {
            val af = fragment
            if (::fragmentContainerHelperImpl.isInitialized) af.setFragmentContainerHelper(fragmentContainerHelperImpl)
        }
    }

    /**
     * Unknown or null screen names give null and no fragment is added. The apply-criteria screen
     * needs a ZCActionType under "actionType", and only SEARCH, FILTER, GROUP_BY and SORT produce
     * a fragment.
     */
    private fun getFragment(screenName: String?): Fragment? {
        val fragment: Fragment? = when (screenName) {
            "SEARCH_HISTORY" -> SearchHistoryFragment()
            "SEARCH_HISTORY_DETAIL" -> SearchHistoryDetailFragment()
            "SELECT_SEARCH_CONDITION" -> SearchConditionSelectFragment()
            "REPORT_ACTION_APPLY_CRITERIA" -> {
                val actionType = intent.getSerializableExtra("actionType") as ZCActionType
                when (actionType) {
                    ZCActionType.SEARCH -> ApplySearchCriteriaFragment()
                    ZCActionType.FILTER -> ApplyFilterCriteriaFragment()
                    ZCActionType.GROUP_BY, ZCActionType.SORT -> ApplyGroupOrSortCriteriaFragment()
                    else -> null
                }
            }
            else -> null
        }
        // Every fragment gets the same full extras bundle and reads its own keys from it.
        fragment?.arguments = intent.extras
        return fragment
    }

    fun setListenerForToolbarButtons(mToolbar: Toolbar) {
        val doneActionLayout = mToolbar.findViewById<View>(R.id.doneActionLayout)
        val backCancelActionLayout = mToolbar.findViewById<View>(R.id.backCancelActionLayout)

        val doneActionTextView = doneActionLayout.findViewById<View>(R.id.doneActionTextView) as ZCCustomTextView
        doneActionLayout.setOnClickListener(View.OnClickListener {
            // Only the text view's enabled state gates the click; the enclosing layout stays
            // clickable.
            if (!doneActionTextView.isEnabled) return@OnClickListener
            val containerFragment = fragmentContainerHelperImpl.getCurrentFragmentAtTopOfStack()
            // A null top fragment yields a null listener, which takes the else branch and pops
            // with no result.
            val containerFragmentListener = containerFragment as ReportActionFragmentContainerHelper.ActionFragmentListener?
            if (containerFragmentListener != null) {
                // Code 1 means the positive button; returning true leaves the fragment on the
                // stack.
                val keepTheDialogVisible = containerFragmentListener.onInterceptButtonClick(1)
                if (keepTheDialogVisible) return@OnClickListener
                // The fragment's positive result is passed with it to popBackStackFragment.
                fragmentContainerHelperImpl.popBackStackFragment(containerFragment, containerFragmentListener.onPositiveButtonClicked())
            } else {
                fragmentContainerHelperImpl.popBackStackFragment(containerFragment, null)
            }
        })

        // There is no enabled check here, unlike the done button.
        backCancelActionLayout.setOnClickListener(View.OnClickListener {
            val containerFragment = fragmentContainerHelperImpl.getCurrentFragmentAtTopOfStack()
            val containerFragmentListener = containerFragment as ReportActionFragmentContainerHelper.ActionFragmentListener?
            if (containerFragmentListener != null) {
                // Code 2 means the negative button; the interface's default
                // onNegativeButtonClicked returns null, so fragments that don't override it pop
                // with no result.
                val keepTheDialogVisible = containerFragmentListener.onInterceptButtonClick(2)
                if (keepTheDialogVisible) return@OnClickListener
                fragmentContainerHelperImpl.popBackStackFragment(containerFragment, containerFragmentListener.onNegativeButtonClicked())
            } else {
                fragmentContainerHelperImpl.popBackStackFragment(containerFragment, null)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // When the helper reports that the app and system configurations differ, the system
        // configuration is sent through onConfigurationChanged.
        if (ZCBaseUtil.isAppConfigurationDifferentFromSystem(this)) {
            val configuration = Resources.getSystem().configuration
            onConfigurationChanged(configuration)
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineScreen: Boolean, isNetworkAvailable: Boolean) {
        // Only recolors the status bar for offline or online mode; network availability is not
        // used.
        ZCBaseUtil.setStatusBarFromTheme(this, mToolbar, isOfflineScreen)
    }

    companion object {
        /**
         * Shows a confirm dialog whose message depends on the action type; successCallback runs
         * only after a positive-button tap.
         */
        fun showDialogOnClearCriteria(mActivity: ZCBaseActivity, fragmentContainer: ReportActionFragmentContainerHelper?, actionType: ZCActionType, successCallback: () -> Unit) {
            val alertMsg: String
            // Holds the clear label, used below as the positive button text.
            val resources = mActivity.resources.getString(R.string.ui_label_clear)
            when (actionType) {
                ZCActionType.SEARCH -> alertMsg = mActivity.resources.getString(R.string.searchfilterhistory_alert_cancelallsearchonlycriteria)
                ZCActionType.FILTER -> alertMsg = mActivity.resources.getString(R.string.searchfilterhistory_alert_cancelfilteronlycriteria)
                ZCActionType.SORT -> alertMsg = mActivity.resources.getString(R.string.recordlisting_alert_sortdeleteall)
                ZCActionType.GROUP_BY -> alertMsg = mActivity.resources.getString(R.string.recordlisting_alert_groupdeleteall)
                else -> alertMsg = ""
            }
            // Types other than the four above get an empty message, and the dialog title is empty
            // too.
            val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "", alertMsg, resources)
            // With a null container the dialog is shown without extra configuration.
            fragmentContainer?.setConfigToDialog(alertDialog)

            val txtPositive = ZCBaseUtil.getAlertDialogButton(alertDialog, android.content.DialogInterface.BUTTON_POSITIVE)
            // Setting this listener replaces the button's default handling, so the dialog is
            // dismissed here explicitly before the callback runs.
            txtPositive.setOnClickListener(View.OnClickListener {
                alertDialog.dismiss()
                successCallback()
            })
        }
    }
}

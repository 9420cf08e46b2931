/*
 * Adapts the report-action container contract to a host activity, so action fragments can drive
 * the activity's custom toolbar instead of a dialog. Construction looks up the toolbar's title,
 * done and cancel views once. After that, fragments can set the title and relabel, enable, hide or
 * programmatically click the done and cancel buttons. Results travel back through
 * popBackStackFragment. With at most one back-stack entry it finishes the activity; otherwise it
 * pops the top fragment, hands the result to the parent fragment and asks the newly exposed
 * fragment to reapply its toolbar configuration.
 */
package com.zoho.creator.ui.report.base

import android.content.Intent
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.actions.ui.ReportActionFragmentContainerHelper
import com.zoho.creator.ui.report.base.actions.ui.ReportActionFragmentContainerHelper.ResultHolder

class ReportActionFragmentToActivityContainerDefaultImpl(private val mActivity: ZCBaseActivity) : ReportActionFragmentContainerHelper {

    /**
     * Captured once at construction, so every back-stack query below uses the manager the activity
     * had at that moment.
     */
    private var supportFragmentManager = mActivity.supportFragmentManager

    private lateinit var titleTextView: ZCCustomTextView
    private lateinit var cancelActionLayout: RelativeLayout
    private lateinit var doneActionLayout: RelativeLayout
    private lateinit var doneText: ZCCustomTextView
    private lateinit var cancelTextView: ZCCustomTextView

    init {
        init()
    }

    /**
     * Runs from the constructor, so the activity must already have a content view containing
     * activityToolBar; if that toolbar is missing, construction throws when its child views are
     * looked up.
     */
    private fun init() {
        val customToolBar = mActivity.findViewById<CustomSupportToolbar>(R.id.activityToolBar)
        titleTextView = customToolBar.findViewById(R.id.actionBarTitle)
        doneActionLayout = customToolBar.findViewById(R.id.doneActionLayout)
        cancelActionLayout = customToolBar.findViewById(R.id.backCancelActionLayout)
        doneText = customToolBar.findViewById(R.id.doneActionTextView)
        cancelTextView = customToolBar.findViewById(R.id.backCancelActionIcon)
    }

    /**
     * With an empty back stack this falls back to whatever sits in fragment_place; otherwise it
     * finds the top entry by name, which only works if fragments were added with a tag equal to
     * their back-stack entry name.
     */
    fun getCurrentFragmentAtTopOfStack(): Fragment? {
        if (supportFragmentManager.backStackEntryCount == 0) {
            return supportFragmentManager.findFragmentById(R.id.fragment_place)
        }
        val fragmentManagerBackStackEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
        return supportFragmentManager.findFragmentByTag(fragmentManagerBackStackEntry.name)
    }

    fun popBackStackFragment(fragment: Fragment?, resultHolder: ResultHolder?) {
        // With a count of 1, popping would leave only the root, so the activity finishes instead;
        // only the result code reaches the activity, and the extras in the holder are dropped
        // here.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            if (resultHolder != null) {
                mActivity.setResult(resultHolder.resultCode)
            }
            mActivity.finish()
        } else {
            // The pop is synchronous, so the lookup below already sees the fragment that is now on
            // top.
            supportFragmentManager.popBackStackImmediate()
            ReportActionFragmentContainerHelper.sendResultToParentFragment(fragment, resultHolder)
            val popedFragmentFromStack: Fragment? = getCurrentFragmentAtTopOfStack()
            // The uncovered fragment re-sets the title and buttons that the popped fragment had
            // changed.
            if (popedFragmentFromStack is ReportActionFragmentContainerHelper.ActionFragmentListener) {
                popedFragmentFromStack.updateContainerConfiguration()
            }
        }
    }

    /**
     * Action codes: 1 shows an apply label, 2 clear and 3 done, each with a fixed tag. Any other
     * code keeps the previous label and tag but still applies the enabled state.
     */
    override fun setPositiveButtonAction(action: Int, isEnabled: Boolean) {
        when (action) {
            1 -> {
                ZCBaseUtil.setTextAllCaps(doneText, mActivity.resources.getString(R.string.searchfilterhistory_label_apply), true)
                doneText.tag = "Apply"
            }
            2 -> {
                ZCBaseUtil.setTextAllCaps(doneText, mActivity.resources.getString(R.string.ui_label_clear), true)
                doneText.tag = "Clear"
            }
            3 -> {
                ZCBaseUtil.setTextAllCaps(doneText, mActivity.resources.getString(R.string.ui_label_done), true)
                doneText.tag = "DoneAction"
            }
        }
        if (isEnabled) {
            doneActionLayout.alpha = 1.0f
            doneActionLayout.isEnabled = true
        } else {
            // A disabled button is dimmed to 40% opacity and stops taking clicks.
            doneActionLayout.alpha = 0.4f
            doneActionLayout.isEnabled = false
        }
    }

    override fun setNegativeButtonAction(action: Int, isEnabled: Boolean) {
        // Code 1 shows a close icon and 2 a back arrow, both taken from string resources; other
        // codes keep the current icon.
        when (action) {
            1 ->
                cancelTextView.text = mActivity.resources.getString(R.string.icon_close)
            2 ->
                cancelTextView.text = mActivity.resources.getString(R.string.icon_backarrow)
        }
        if (isEnabled) {
            cancelActionLayout.alpha = 1.0f
            cancelActionLayout.isEnabled = true
        } else {
            cancelActionLayout.alpha = 0.4f
            cancelActionLayout.isEnabled = false
        }
    }

    /**
     * Left empty, as there is no dialog to configure when the host is an activity.
     */
    override fun setConfigToDialog(dialog: AlertDialog) {
    }

    override fun setTitle(titleText: String) {
        titleTextView.text = titleText
    }

    override fun setVisibility(action: Int, visibility: Int) {
        // Code 1 targets the done layout and 2 the cancel layout; other codes are ignored.
        when (action) {
            1 ->
                doneActionLayout.visibility = visibility
            2 ->
                cancelActionLayout.visibility = visibility
        }
    }

    override fun doButtonClick(action: Int) {
        // Runs the layout's own click listener, so a programmatic click behaves like a tap.
        when (action) {
            1 -> doneActionLayout.callOnClick()
            2 -> cancelActionLayout.callOnClick()
        }
    }

    override fun sendResultToParent(fragment: Fragment, resultCode: Int, data: Intent?) {
        // Only the extras of data are carried forward, and the result goes through the same
        // pop-or-finish path as the back stack.
        popBackStackFragment(fragment, ResultHolder(resultCode, data?.extras))
    }

}

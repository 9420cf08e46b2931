/*
 * Hosts report action screens inside the tablet actions dialog. It drives the dialog's title and
 * its positive and negative buttons, and pushes follow-up screens as child fragments of the
 * dialog. Integer action codes choose a button's label, icon or target screen. Each pushed screen
 * gets a slide animation and a back stack entry named the same as its tag. Sending a result pops
 * the top screen, or dismisses the whole dialog when only one entry or none is left, and then lets
 * the newly exposed screen reconfigure the buttons.
 */
package com.zoho.creator.ui.report.listreport

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.actions.ui.ApplySearchCriteriaFragment
import com.zoho.creator.ui.report.base.actions.ui.ReportActionFragmentContainerHelper
import com.zoho.creator.ui.report.base.actions.ui.SearchConditionSelectFragment

class ReportActionFragmentToDialogFragmentDefaultImpl(private val mActivity: ZCBaseActivity, private val dialogFragment: TabletReportActionsDialogFragment, rootView: View) : ReportActionFragmentContainerHelper {

    /**
     * This runs before the lateinit declarations below, which is harmless because those
     * declarations have no initializers that could overwrite what init assigns.
     */
    init {
        init(rootView)
    }

    private lateinit var titleTextView: ZCCustomTextView

    private lateinit var positiveBtnTextView: ZCCustomTextView

    private lateinit var negativeBtnTextView: ZCCustomTextView

    fun init(rootView: View) {
        titleTextView = rootView.findViewById(R.id.tablet_actions_title)
        positiveBtnTextView = rootView.findViewById(R.id.tablet_actions_positive_btn)
        negativeBtnTextView = rootView.findViewById(R.id.tablet_actions_negative_btn)
    }

    /**
     * Code 1 labels the button Apply, 2 Clear and 3 Done, and sets a matching tag for click
     * handling elsewhere. Any other code keeps the current text and tag but still applies the
     * enabled state and visibility.
     */
    override fun setPositiveButtonAction(action: Int, enabled: Boolean) {
        when (action) {
            1 -> {
                ZCBaseUtil.setTextAllCaps(positiveBtnTextView, mActivity.resources.getString(R.string.searchfilterhistory_label_apply), true)
                positiveBtnTextView.tag = "Apply"
            }
            2 -> {
                ZCBaseUtil.setTextAllCaps(positiveBtnTextView, mActivity.resources.getString(R.string.ui_label_clear), true)
                positiveBtnTextView.tag = "Clear"
            }
            3 -> {
                ZCBaseUtil.setTextAllCaps(positiveBtnTextView, mActivity.resources.getString(R.string.ui_label_done), true)
                positiveBtnTextView.tag = "DoneAction"
            }
        }

        if (enabled) {
            positiveBtnTextView.alpha = 1f
            positiveBtnTextView.isEnabled = true
        } else {
            // A disabled button stays visible but is dimmed to 40% opacity and ignores taps.
            positiveBtnTextView.alpha = 0.4f
            positiveBtnTextView.isEnabled = false
        }

        if (positiveBtnTextView.visibility != View.VISIBLE) {
            positiveBtnTextView.visibility = View.VISIBLE
        }
    }

    override fun setNegativeButtonAction(action: Int, enabled: Boolean) {
        when (action) {
            // Code 1 shows the close icon and 2 the back arrow. Other codes leave the text
            // unchanged, yet the button is still made visible.
            1 -> negativeBtnTextView.text = mActivity.resources.getString(R.string.icon_close)
            2 -> {
                negativeBtnTextView.text = mActivity.resources.getString(R.string.icon_backarrow)
            }
        }
        if (negativeBtnTextView.visibility != View.VISIBLE) {
            negativeBtnTextView.visibility = View.VISIBLE
        }
    }

    override fun setTitle(titleText: String) {
        titleTextView.text = titleText
    }

    /**
     * Code 1 targets the positive button and 2 the negative one. The visibility is a View constant
     * such as View.GONE, and other codes do nothing.
     */
    override fun setVisibility(action: Int, visibility: Int) {
        when (action) {
            1 -> positiveBtnTextView.visibility = visibility
            2 -> negativeBtnTextView.visibility = visibility
        }
    }

    override fun doButtonClick(action: Int) {
        when (action) {
            // callOnClick runs whatever click listener is already set on the button, so this
            // triggers the same handling as a real tap.
            1 -> positiveBtnTextView.callOnClick()
            2 -> negativeBtnTextView.callOnClick()
        }
    }

    override fun sendResultToParent(fragment: Fragment, resultCode: Int, intent: Intent?) {
        // Only the intent's extras are kept with the result code, and a null intent gives a result
        // with no extras.
        popBackStackFragment(fragment, ReportActionFragmentContainerHelper.ResultHolder(resultCode, intent?.extras))
    }

    override fun setConfigToDialog(dialog: AlertDialog) {
        dialogFragment.setChildDialogConfigs(dialog)
    }

    /**
     * Id 1 pushes the search condition picker and 2 the search criteria screen, then the method
     * returns true. Any other id returns false so the caller can handle the action itself.
     */
    override fun handleOpenScreenReportAction(fragment: Fragment, id: Int, bundle: Bundle, requestCode: Int): Boolean {
        when (id) {
            1 -> {
                val searchConditionSelectFragment = SearchConditionSelectFragment()
                searchConditionSelectFragment.arguments = bundle
                // The target fragment with requestCode lets the pushed screen return its
                // result to the screen that opened it.
                searchConditionSelectFragment.setTargetFragment(fragment, requestCode)
                val fragmentTransaction = getFragmentTransaction()
                fragmentTransaction.add(R.id.tablet_actions_primary_parent, searchConditionSelectFragment, "SEARCH_CONDITION_SELECT")
                fragmentTransaction.addToBackStack("SEARCH_CONDITION_SELECT")
                // Because the fragment is added rather than replaced, the screen below stays in
                // place under it until this entry is popped.
                fragmentTransaction.commit()
            }
            2 -> {
                val applySearchCriteriaFragment = ApplySearchCriteriaFragment()
                applySearchCriteriaFragment.arguments = bundle
                applySearchCriteriaFragment.setTargetFragment(fragment, requestCode)
                val fragmentTransaction = getFragmentTransaction()
                fragmentTransaction.add(R.id.tablet_actions_primary_parent, applySearchCriteriaFragment, "SEARCH_SUB_FIELD")
                fragmentTransaction.addToBackStack("SEARCH_SUB_FIELD")
                fragmentTransaction.commit()
            }
            else -> return false
        }
        return true
    }

    private fun getFragmentTransaction(): FragmentTransaction {
        val fragmentTransaction = dialogFragment.childFragmentManager.beginTransaction()
        // The same slide pair is used for enter, exit, pop enter and pop exit, so screens come in
        // from the right and leave to the right.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right)
        return fragmentTransaction
    }

    fun popBackStackFragment(currentFragment: Fragment, resultHolder: ReportActionFragmentContainerHelper.ResultHolder) {
        val childFragmentManager: FragmentManager = dialogFragment.childFragmentManager
        // With one entry or none, there is no earlier screen inside the dialog to return to, so
        // the dialog closes and the result goes out through the dialog fragment itself. For
        // example, a picker pushed over the criteria screen gives a count of 2 and pops back to
        // the criteria screen.
        if (childFragmentManager.backStackEntryCount <= 1) {
            dialogFragment.dismiss()
            ReportActionFragmentContainerHelper.sendResultToParentFragment(dialogFragment, resultHolder)
        } else {
            // The pop is immediate so that the top-of-stack lookup below already sees the screen
            // that is now exposed.
            childFragmentManager.popBackStackImmediate()
            ReportActionFragmentContainerHelper.sendResultToParentFragment(currentFragment, resultHolder)
            val fragment = getCurrentFragmentAtTopOfStack()
            if (fragment is ReportActionFragmentContainerHelper.ActionFragmentListener) {
                (fragment as ReportActionFragmentContainerHelper.ActionFragmentListener).updateContainerConfiguration()
            }
        }
    }

    fun getCurrentFragmentAtTopOfStack(): Fragment? {
        val childFragmentManager: FragmentManager = dialogFragment.childFragmentManager
        // Needs at least one back stack entry. The entry name works as a tag lookup only because
        // each push uses the same string for the tag and the back stack name.
        return childFragmentManager.findFragmentByTag(childFragmentManager.getBackStackEntryAt(childFragmentManager.backStackEntryCount - 1).name)
    }
}

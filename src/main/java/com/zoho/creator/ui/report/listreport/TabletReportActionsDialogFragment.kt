/*
 * Builds the dialog's view and a helper that moves between its screens, and hands the helper to
 * every child screen. New screens get it in onAttachFragment; restored ones get it from a sweep in
 * onCreateView. On first creation it adds the screen chosen by ZC_ACTION_TYPE. Both buttons go to
 * the screen on top. That screen may intercept the click, return a result for the helper to pass
 * back, or return nothing, in which case the stack pops one level or the dialog closes. The window
 * is sized to 60% by 80% of the screen on every start.
 */
package com.zoho.creator.ui.report.listreport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.report.base.actions.ui.ApplyFilterCriteriaFragment
import com.zoho.creator.ui.report.base.actions.ui.ApplyGroupOrSortCriteriaFragment
import com.zoho.creator.ui.report.base.actions.ui.ApplySearchCriteriaFragment
import com.zoho.creator.ui.report.base.actions.ui.ReportActionFragmentContainerHelper

/**
 * On tablets the search, filter, sort and group screens of a table report open in this dialog: the
 * first screen is the one for the action type in the arguments ("ZC_ACTION_TYPE"), later screens
 * stack on the dialog's child back stack. The result goes to the target fragment.
 */
class TabletReportActionsDialogFragment : DialogFragment() {

    /**
     * Created in onCreateView. Until then onAttachFragment skips the hand-off and leaves it to the
     * sweep.
     */
    private lateinit var containerHelper: ReportActionFragmentToDialogFragmentDefaultImpl

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tablet_report_actions_dialog, container, false)
        containerHelper = ReportActionFragmentToDialogFragmentDefaultImpl(requireActivity() as ZCBaseActivity, this, view)
        view.findViewById<View>(R.id.tablet_actions_positive_btn).setOnClickListener { onButtonClick(1) }
        view.findViewById<View>(R.id.tablet_actions_negative_btn).setOnClickListener { onButtonClick(2) }
        // Screens restored with the dialog get the helper here, as they attached before it existed.
        childFragmentManager.fragments.filterIsInstance<ReportActionFragmentContainerHelper.ActionFragmentListener>().forEach {
            it.setFragmentContainerHelper(containerHelper)
        }
        // Only on first creation: a restored dialog already has its screens on the child back
        // stack, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            // The argument must be present, or the cast throws.
            val actionType = requireArguments().getSerializable("ZC_ACTION_TYPE") as ZCActionType
            val fragment = when (actionType) {
                ZCActionType.SEARCH -> ApplySearchCriteriaFragment()
                ZCActionType.FILTER -> ApplyFilterCriteriaFragment()
                else -> ApplyGroupOrSortCriteriaFragment()
            }
            // Copies all of the dialog's arguments and adds the type under "actionType" for the
            // screen.
            fragment.arguments = Bundle(requireArguments()).apply { putSerializable("actionType", actionType) }
            // On the back stack, so the first screen is entry one; onButtonClick closes the dialog
            // rather than popping at that depth.
            childFragmentManager.beginTransaction().add(R.id.tablet_actions_primary_parent, fragment, "REPORT_ACTION_APPLY_CRITERIA")
                .addToBackStack("REPORT_ACTION_APPLY_CRITERIA").commit()
        }
        return view
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is ReportActionFragmentContainerHelper.ActionFragmentListener && ::containerHelper.isInitialized) {
            childFragment.setFragmentContainerHelper(containerHelper)
        }
    }

    override fun onStart() {
        super.onStart()
        val metrics = resources.displayMetrics
        // A 1600 by 2560 screen gives a 960 by 2048 dialog.
        dialog?.window?.setLayout((metrics.widthPixels * 0.6).toInt(), (metrics.heightPixels * 0.8).toInt())
    }

    /** A dialog opened from one of the screens takes the width of this dialog. */
    fun setChildDialogConfigs(dialog: AlertDialog) {
        // Only the width is fixed; the height follows the child dialog's content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.6).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // 1 is the positive button, 2 the negative one, handled as the report action screen does.
    private fun onButtonClick(which: Int) {
        // Nothing to do when no screen is on top.
        val fragment = containerHelper.getCurrentFragmentAtTopOfStack() ?: return
        val listener = fragment as? ReportActionFragmentContainerHelper.ActionFragmentListener
        // A screen that intercepts the click ends the handling here.
        if (listener != null && listener.onInterceptButtonClick(which)) return
        // A screen that is not an ActionFragmentListener yields no result.
        val result = if (which == 1) listener?.onPositiveButtonClicked() else listener?.onNegativeButtonClicked()
        // With a result the helper pops the screen and passes the result on. Without one, the
        // first screen closes the whole dialog and a deeper screen pops back one level; with two
        // stacked screens the count is 2, so only the top one goes.
        if (result != null) {
            containerHelper.popBackStackFragment(fragment, result)
        } else if (childFragmentManager.backStackEntryCount <= 1) {
            dismiss()
        } else {
            childFragmentManager.popBackStackImmediate()
        }
    }
}

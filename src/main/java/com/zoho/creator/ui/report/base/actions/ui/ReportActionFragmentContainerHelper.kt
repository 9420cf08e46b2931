package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

interface ReportActionFragmentContainerHelper {

    /**
     * Implemented by fragments shown in the container activity so the toolbar buttons can reach
     * them.
     */
    interface ActionFragmentListener {
        /**
         * receives the click callback for positive button of action type container activity
         *
         * @return this result will send to the caller fragment
         */
        fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder?

        /**
         * receives the click callback for negative button of action type container activity
         *
         * @return this result will send to the caller fragment
         */
        fun onNegativeButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder? {
            // Default: the negative button sends no result to the parent.
            return null
        }

        /**
         * To get updated when a top fragment popped off from stack
         */
        fun updateContainerConfiguration()

        /**
         * Notification to identify which button get clicked on Action fragments container activity
         *
         * @param which 1 for the positive button, 2 for the negative button
         * @return true if any button intercepted for further steps the popping behaviour
         * should not be executed
         */
        fun onInterceptButtonClick(which: Int): Boolean {
            // Default false lets the button pop the fragment as usual.
            return false
        }

        /**
         * Implementation will get the [ReportActionFragmentContainerHelper] class
         * to interact directly with the activity
         */
        fun setFragmentContainerHelper(containerHelper: ReportActionFragmentContainerHelper?)
    }

    /**
     * Result sent back to the parent fragment; data is optional.
     */
    class ResultHolder(val resultCode: Int , val data: Bundle?) {
        companion object {
            /**
             * Shared instance with Activity.RESULT_OK and no data, for results that carry no
             * values.
             */
            val RESULT_OK: ResultHolder = ResultHolder(Activity.RESULT_OK, null)
        }
    }

    /**
     * To send result of the action type fragments to its parent fragment
     *
     * @param receiver the parent fragment
     * @param result
     */
    fun sendResultToParent(receiver: Fragment, resultCode: Int, result: Intent?)

    /**
     * Method to set a title to Action type fragments container activity
     */
    fun setTitle(title: String)

    /**
     * Visibility for views available on toolbar of actionType fragments container act
     *
     * @param id View id
     * @param visibility [View.VISIBLE], [View.INVISIBLE] or [View.GONE]
     */
    fun setVisibility(id: Int, visibility: Int)

    /**
     * Enable Or Disable the buttons Present on Action type fragments
     * @param id indicates which button to be disabled/enabled
     * @param enable indicates true or false
     */
    fun setNegativeButtonAction(id: Int, enable: Boolean)
   /**
     * Enable disable the buttons present on Action type fragments
     *
     * @param id indicates which button to be disabled/enabled
     * @param enable indicates true or false
     */
    fun setPositiveButtonAction(id: Int, enable: Boolean)

    /**
     * to open other action type fragments from the current
     */
    fun handleOpenScreenReportAction(fragment: Fragment, id: Int, bundle: Bundle, requestCode: Int): Boolean {
        // Default false: opening another screen is not handled.
        return false
    }

    fun setConfigToDialog(positiveButtonDialog: AlertDialog)

    fun doButtonClick(whichButton:Int)

    companion object {
        /**
         * to send result back to the parent action type fragment
         *
         * @param receiver the parent fragment
         */
        fun sendResultToParentFragment(receiver: Fragment?, result: ResultHolder?) {
            // A null receiver or result sends nothing.
            if (receiver == null || result == null) return
            var intent: Intent? = null
            // An Intent is made only when there is data; otherwise onActivityResult gets null.
            if (result.data != null) {
                intent = Intent()
                intent.putExtras(result.data)
            }
            val targetFragment = receiver.targetFragment
            // Delivered through the receiver's target fragment and request code; with no target
            // set nothing happens.
            targetFragment?.onActivityResult(receiver.targetRequestCode, result.resultCode, intent)
        }
    }
}

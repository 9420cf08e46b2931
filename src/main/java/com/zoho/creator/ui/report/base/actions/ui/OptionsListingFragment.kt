/*
 * Presents a single-choice list inside a container driven by ReportActionFragmentContainerHelper,
 * in one of two modes chosen by the "Options_state" argument: sort order for a column, or search
 * operator for a column. The caller must set the column (and optionally a condition) before the
 * view is created, because building the list and the title dereference them. Tapping a row that is
 * not already checked records its label in selectedString and calls doButtonClick(1) on the
 * helper. onPositiveButtonClicked then returns that label in a RESULT_OK bundle.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.AdapterForChooserList
import com.zoho.creator.ui.report.base.MultiSearchConditionSelectAdapter
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

class OptionsListingFragment : Fragment(), ReportActionFragmentContainerHelper.ActionFragmentListener {
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var mListview: ListView
    fun getFragmentContainerHelper(): ReportActionFragmentContainerHelper? {
        return fragmentContainerHelper
    }

    override fun setFragmentContainerHelper(helper: ReportActionFragmentContainerHelper?) {
        fragmentContainerHelper = helper
    }

    /**
     * Every use goes through a safe call, so with no helper set, row taps only update
     * selectedString and the title is never set.
     */
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null
    /**
     * Defaults to 0 when no arguments are given; any value other than 100 or 101 leaves the list
     * without an adapter.
     */
    private var state = 0
    private var zcColumn: ZCColumn? = null
    private var zcCondition: ZCCondition? = null
    /**
     * Stays null until a row is tapped, so a result taken earlier carries a null SELECTED_STRING.
     */
    private var selectedString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the hosting activity is not a ZCBaseActivity.
        mActivity = requireActivity() as ZCBaseActivity
        val arguments = arguments
        if (arguments != null) {
            state = arguments.getInt("Options_state")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_options_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListview = view.findViewById(R.id.listview)
        if (ZCViewUtil.IS_ABOVE_LOLLIPOP) {
            mListview.selector = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(mActivity, R.color.report_default_ripple_color), 0, null)
        }
        val noOptionsTextView = view.findViewById<ZCCustomTextView>(R.id.no_options_textview)
        // mListview must be assigned before buildListView uses it, and the container is configured
        // only after the list exists.
        buildListView()
        updateContainerConfiguration()
    }

    fun setZcColumn(zcColumn: ZCColumn?) {
        this.zcColumn = zcColumn
    }

    fun setZCCondition(zcCondition: ZCCondition?) {
        this.zcCondition = zcCondition
    }

    // 100: sort order options, 101: search condition options
    private fun buildListView() {
        when (state) {
            100 -> {
                val options = getSortOptions(requireContext())
                // zcColumn must be non-null here, or the !! in getSelectedSortOption throws.
                val selectedValStr = getSelectedSortOption(zcColumn)
                val listAdapter = AdapterForChooserList((mActivity), options, selectedValStr)
                mListview.adapter = (listAdapter)
                mListview.onItemClickListener = (AdapterView.OnItemClickListener { _, _, i, _ ->
                    if (!listAdapter.isChecked(i)) {
                        listAdapter.toggleChecked(i)
                        selectedString = listAdapter.getSelectedString()
                        fragmentContainerHelper?.doButtonClick(1)
                    }
                })
            }

            101 -> {
                val conditionList = ZCViewUtil.getsearchConditionList(zcColumn, mActivity)
                val type = zcColumn!!.searchFieldType
                // A condition passed through setZCCondition takes precedence over the column's
                // own; if both are null this throws.
                val operator = (zcCondition ?: zcColumn!!.condition)!!.operator
                val operatorString = ZCViewUtil.getSearchOperatorString(mActivity, operator, type)
                // The operator label is passed so the adapter can mark the row matching the
                // current operator.
                val listAdapter = MultiSearchConditionSelectAdapter((mActivity), conditionList, operatorString, true)
                mListview.adapter = (listAdapter)
                mListview.onItemClickListener = (AdapterView.OnItemClickListener { _, _, i, _ ->
                    if (!listAdapter.isValueSelected(i)) {
                        listAdapter.toggleChecked(i)
                        selectedString = listAdapter.getCheckedItem()
                        fragmentContainerHelper?.doButtonClick(1)
                    }
                })
            }
        }
    }

    private fun getSelectedSortOption(column: ZCColumn?): String {
        val sortOrder = column!!.sortValue
        // sortValue 1 maps to the ascending label and 2 to descending; any other value, such as 0
        // or 3, maps to none. The labels are the same strings getSortOptions lists, so the adapter
        // can match one of its rows.
        val selectedValStr: String = if (sortOrder == 1) {
            mActivity.getString(R.string.recordlisting_label_ascending)
        } else if (sortOrder == 2) {
            mActivity.getString(R.string.recordlisting_label_descending)
        } else {
            mActivity.getString(R.string.ui_label_none)
        }
        return selectedValStr
    }

    override fun updateContainerConfiguration() {
        fragmentContainerHelper?.let { helper ->
            helper.setTitle(zcColumn?.displayName!!)
            helper.setNegativeButtonAction(1, true)
            // Index 1 is the same one passed to doButtonClick when a row is tapped.
            helper.setVisibility(1, View.GONE)
        }
    }

    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {
        val arguments = Bundle()
        // The value is the visible label (for example the ascending string), not the numeric sort
        // value or operator code.
        arguments.putString("SELECTED_STRING", selectedString)
        return ReportActionFragmentContainerHelper.ResultHolder(Activity.RESULT_OK, arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Order is ascending, descending, none, matching the three branches of
         * getSelectedSortOption.
         */
        private fun getSortOptions(context: Context): List<String> {
            val list = mutableListOf<String>()
            list.add(context.getString(R.string.recordlisting_label_ascending))
            list.add(context.getString(R.string.recordlisting_label_descending))
            list.add(context.getString(R.string.ui_label_none))
            return list
        }
    }
}

/*
 * Shows the report's filters in a list inside an action container and applies, clears or resets
 * the filter criteria through ReportActionViewModel. onCreate builds the view model unless the
 * app's static objects were cleared. onViewCreated then binds a FilterRecyclerAdapter over the
 * copied filters and sets the container's title and buttons. The container calls
 * onInterceptButtonClick and onPositiveButtonClicked, and the positive path writes the checked
 * values into the report's temporary filter list before applyFilter runs. onDestroy empties that
 * temporary list.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.viewmodels.ReportActionViewModel

class ApplyFilterCriteriaFragment : ZCFragment(), ReportActionFragmentContainerHelper.ActionFragmentListener {

    private lateinit var viewModel: ReportActionViewModel

    private lateinit var filterRecyclerView: RecyclerView

    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null

    fun getFragmentContainerHelper(): ReportActionFragmentContainerHelper? {
        return fragmentContainerHelper
    }

    override fun setFragmentContainerHelper(fragmentContainerHelper: ReportActionFragmentContainerHelper?) {
        this.fragmentContainerHelper = fragmentContainerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When static objects are cleared this is skipped and viewModel stays uninitialized, which
        // is why onViewCreated returns early and onDestroy checks isInitialized.
        if (!ZOHOCreator.isAppStaticObjectsCleared) {
            viewModel = ViewModelProvider(this)[ReportActionViewModel::class.java]
            viewModel.init(ZOHOCreator.currentApplication!!, ZOHOCreator.currentView!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.apply_criteria_layout_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }

        filterRecyclerView = view.findViewById(R.id.filter_select_recyclerview)

        // The adapter keeps this list as zcFilters, and callSuccessMethod later reads it back from
        // there.
        val zcFilters = viewModel.report.getCopiedFiltersList()

        val requireActivity = requireActivity()
        val adaptor = FilterRecyclerAdapter(
            requireActivity,
            viewModel = viewModel,
            fragmentContainerHelper = getFragmentContainerHelper(), zcFilters
        )
        filterRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        filterRecyclerView.adapter = adaptor
        // This runs after the adapter is set, so the title and buttons reflect the view model's
        // current criteria state.
        updateContainerConfiguration()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rebuilds the selection state: every loaded value and every not-yet-loaded preselected value
     * is cleared, then only the adapter's checked items are set. A value unchecked in the list
     * therefore ends up deselected even if it was preselected.
     */
    private fun callSuccessMethod() {
        val filterRvAdapter: FilterRecyclerAdapter = filterRecyclerView.adapter as FilterRecyclerAdapter
        val zcFilters = filterRvAdapter.zcFilters
        // Сначала снимаем выбор со всех значений, затем отмечаем выбранные в адаптере
        for (i in 0 until zcFilters.size) {
            val zcFilterValues = zcFilters[i].values
            for (j in 0 until zcFilterValues.size) {
                val zcFilterValue = zcFilterValues[j]
                zcFilterValue.isSelected = false
            }

            val zcFilterNotLoadedValues = zcFilters[i].preselectedValuesNotLoaded
            for (zcFilterValue in zcFilterNotLoadedValues) {
                zcFilterValue.isSelected = false
            }
        }
        val checkedItems = filterRvAdapter.getCheckedItems()
        for (zcFilterValue in checkedItems) {
            zcFilterValue.isSelected = true
        }

        // Replaces the temporary list as a whole; clearing it first keeps filters from an earlier
        // pass from being added twice.
        viewModel.report.zcFiltersTemp.apply { clear(); addAll(zcFilters) }

    }

    override fun reloadComponent() {
    }

    override fun getFragmentView(): View? {
        return null
    }

    override fun updateContainerConfiguration() {
        val fragmentHelper = getFragmentContainerHelper()
        if (fragmentHelper != null) {
            fragmentHelper.setTitle(getString(R.string.recordlisting_label_filter))
            fragmentHelper.setNegativeButtonAction(1, true)
            // Case order matters: changed criteria give setPositiveButtonAction(1, true).
            // Unchanged criteria with a filter already applied give (2, true). Anything else gives
            // (1, false).
            if (viewModel.isCriteriaChanged) {
                fragmentHelper.setPositiveButtonAction(1, true)
            } else if (viewModel.isCriteriaApplied(null, ZCActionType.FILTER)) {
                fragmentHelper.setPositiveButtonAction(2, true)
            } else {
                fragmentHelper.setPositiveButtonAction(1, false)
            }
        }
    }

    /**
     * Only action type 1 with unchanged criteria is intercepted: a clear-criteria dialog is shown
     * and true is returned. The dialog's callback resets the filters and sends RESULT_OK to the
     * parent. Every other case returns false.
     */
    override fun onInterceptButtonClick(actionType: Int): Boolean {
        if (actionType == 1) {
            if (!viewModel.isCriteriaChanged) {
                val activity = requireActivity() as ZCBaseActivity
                val fragmentContainerHelper = getFragmentContainerHelper()
                ReportActionContainerActivity.showDialogOnClearCriteria(
                    mActivity = activity, fragmentContainer = fragmentContainerHelper, actionType = ZCActionType.FILTER
                ) {
                    viewModel.resetFilterCriteria()
                    getFragmentContainerHelper()?.sendResultToParent(this@ApplyFilterCriteriaFragment, Activity.RESULT_OK, null)
                }
                return true
            }
        }
        return false
    }

    /**
     * Changed criteria are committed through callSuccessMethod so the temporary list is filled
     * before applyFilter runs; unchanged criteria are reset instead. RESULT_OK is returned either
     * way.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {
        if (viewModel.isCriteriaChanged) {
            callSuccessMethod()
            viewModel.applyFilter()
        } else {
            viewModel.resetFilterCriteria()
        }
        return ReportActionFragmentContainerHelper.ResultHolder.RESULT_OK
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards against the case where onCreate skipped creating the view model.
        if (this::viewModel.isInitialized) {
            viewModel.report.getZcFiltersTemp().clear()
        }
    }
}

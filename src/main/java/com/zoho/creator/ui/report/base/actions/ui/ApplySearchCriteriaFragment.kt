/*
 * Shows the report columns a user can search on, opens a condition screen for one column or a
 * sub-field screen for a composite column, and then applies or resets the search through a
 * ReportActionViewModel. onCreate sets up the view model from the globally current application and
 * report and reads whether this instance runs in sub-field mode. onViewCreated builds the list,
 * the history button and the click handlers. Chosen columns travel through ZCBaseUtil user
 * objects, results return through the container helper or onActivityResult, and the view model's
 * change flags decide the button states.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.CustomRecylerViewItemAnimator
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.viewmodels.ReportActionViewModel

class ApplySearchCriteriaFragment : ZCFragment(), ReportActionFragmentContainerHelper.ActionFragmentListener {

    /**
     * Assigned only when static objects are not cleared, which is why onDestroy checks
     * isInitialized before using it.
     */
    private lateinit var viewModel: ReportActionViewModel
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var multiSearchList: RecyclerView
    /**
     * Column last sent to a condition or sub-field screen; onActivityResult and
     * scrollToSelectedColumn read it again once that screen returns.
     */
    private var selectedSearchColumn: ZCColumn? = null

    /**
     * May be null, so every use is a safe call, and doRegularSearch and doSubfieldsSearch then
     * start ReportActionContainerActivity instead.
     */
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null

    override fun setFragmentContainerHelper(containerHelper: ReportActionFragmentContainerHelper?) {
        fragmentContainerHelper = containerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity

        // Returning here leaves viewModel uninitialized, so onViewCreated repeats this check
        // before touching it.
        if (ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }

        viewModel = ViewModelProvider(this).get(ReportActionViewModel::class.java)
        // The non-null assertions require a current application and report whenever static objects
        // are not cleared.
        val currentApp = ZOHOCreator.currentApplication!!
        val report = ZOHOCreator.currentView!!
        viewModel.init(currentApp, report)

        // These are the keys doSubfieldsSearch writes, so a screen opened with its arguments
        // enters sub-field mode and reads the composite column it stored; the safe cast yields
        // null if that object is not a ZCColumn.
        arguments?.let { bundle ->
            viewModel.isSubFieldSearch = bundle.getBoolean("SubfieldSearch", false)
            if (viewModel.isSubFieldSearch) {
                viewModel.compositeField = ZCBaseUtil.getUserObject("SearchCompositeColumn") as? ZCColumn
            }
        }

        ZCBaseUtil.createSearchOperatorMap(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.apply_criteria_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }

        multiSearchList = view.findViewById(R.id.multisearch_listview)
        val fab = view.findViewById<FloatingActionButton>(R.id.floating_btn)

        // The history button is only configured for a top-level search whose filter history is
        // non-empty; otherwise it keeps its layout defaults.
        if (!viewModel.isSubFieldSearch) {
            val history = viewModel.getSearchFilterHistory()
            if (history != null && history.isNotEmpty()) {
                val themeColor = viewModel.zcApp.themeColor
                val primaryColor = ZCBaseUtil.getThemeColor(themeColor, mActivity)

                if (viewModel.report.isGridView) {
                    fab.setImageDrawable(FontIconDrawable(mActivity, getString(R.string.icon_recently_visited), 16, primaryColor))
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(mActivity, R.color.tablet_actions_dialog_floating_button_bg))
                } else {
                    val theme = mActivity.getZCAndroidTheme()!!
                    fab.backgroundTintList = ColorStateList.valueOf(primaryColor)
                    fab.setImageDrawable(FontIconDrawable(mActivity, getString(R.string.icon_recently_visited), 16, theme.textColorOnPrimary))
                }

                // A non-empty history is not enough on its own; isSearchHistoryAvailable also has
                // to pass for the button to show.
                if (ZCViewUtil.isSearchHistoryAvailable(viewModel.report)) {
                    fab.visibility = View.VISIBLE
                } else {
                    fab.visibility = View.GONE
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fab.elevation = ZCBaseUtil.dp2px(2, mActivity).toFloat()
                    if (viewModel.report.isGridView) {
                        fab.rippleColor = Color.parseColor("#11000000")
                    } else {
                        fab.rippleColor = Color.parseColor("#20ffffff")
                    }
                }

                // Both paths use request code 4001, the grid path by making this fragment the
                // target of the history fragment, so either result reaches the 4001 branch of
                // onActivityResult.
                fab.setOnClickListener {
                    if (viewModel.report.isGridView) {
                        val historyDialog = SearchHistoryFragment()
                        historyDialog.setTargetFragment(this, 4001)
                        val appTransaction = parentFragmentManager.beginTransaction()
                        appTransaction.add(id, historyDialog, "search_history")
                        appTransaction.addToBackStack("search_history")
                        appTransaction.commit()
                    } else {
                        val intent = Intent(mActivity, ReportActionContainerActivity::class.java)
                        intent.putExtra("REPORT_ACTION_SCREEN", "SEARCH_HISTORY")
                        startActivityForResult(intent, 4001)
                    }
                }
            }
        }

        // Sub-field mode lists what getCopiedColumns returns for the composite field's sub
        // columns; top-level mode lists the report's search columns.
        val updatedColumnsToSearchOn = if (viewModel.isSubFieldSearch) {
            viewModel.report.getCopiedColumns(viewModel.compositeField!!.subColumns) as MutableList<ZCColumn>
        } else {
            ZCViewUtil.getSearchColumns(viewModel.report)
        }

        // The same list instance is kept so onActivityResult can hand it back to the adapter. Only
        // a top-level search mirrors it into zcColumnsTemp, which onDestroy clears for that same
        // case.
        viewModel.searchSupportedColumns = updatedColumnsToSearchOn
        if (!viewModel.isSubFieldSearch) {
            viewModel.report.zcColumnsTemp.apply { clear(); addAll(updatedColumnsToSearchOn) }
        }

        // Snapshot taken before any edit; updateContainerConfiguration uses it to choose positive
        // state 2 while nothing has changed yet.
        viewModel.isSearchCriteriaAppliedInitially = viewModel.isCriteriaApplied(updatedColumnsToSearchOn, ZCActionType.SEARCH)

        val criteriaApplyColumnsList = updatedColumnsToSearchOn
        val themeColor = ZCBaseUtil.getThemeColor(mActivity)
        val multiSearchAdapter = MultiSearchAdapter(mActivity, criteriaApplyColumnsList, themeColor, viewModel.isSubFieldSearch)
        val layoutManager = LinearLayoutManager(mActivity)
        multiSearchList.layoutManager = layoutManager
        val itemAnimator = CustomRecylerViewItemAnimator()
        itemAnimator.changeAnimationShouldAffectForCurrentPosition = false
        multiSearchList.itemAnimator = itemAnimator

        // Routing is as follows. In a top-level search, a column with no condition of its own but
        // with sub-field search enabled goes straight to the sub-field screen if any sub-field
        // already has a condition, and otherwise shows an option dialog first. Every other click
        // opens the regular condition screen, so in sub-field mode it is always doRegularSearch.
        multiSearchAdapter.setOnItemClickListener { view ->
            val childAdapterPosition = multiSearchList.getChildLayoutPosition(view)
            val selectedColumn = multiSearchAdapter.getItem(childAdapterPosition) ?: return@setOnItemClickListener
            if (selectedColumn.condition == null && !viewModel.isSubFieldSearch && ZCViewUtil.isSubfieldSearchEnabled(selectedColumn)) {
                if (ZCViewUtil.isSubFieldsHasCondition(selectedColumn)) {
                    doSubfieldsSearch(selectedColumn)
                } else {
                    val builder = ZCViewUtil.showCompositeFieldSearchOption(mActivity, selectedColumn, CompositeFieldSearchOptionListener(this), null)
                    fragmentContainerHelper?.setConfigToDialog(builder)
                }
            } else {
                doRegularSearch(selectedColumn)
            }
        }

        multiSearchAdapter.setOnCheckBoxClickListener(object : MultiSearchAdapter.OnCheckBoxClickListener {
            override fun onCheckboxClick(view: View, checkbox: CheckBox?, pos: Int) {
                // A position of -1 is ignored. Otherwise the condition is removed only after the
                // user confirms the dialog.
                if (pos > -1) {
                    val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "", getString(R.string.searchfilterhistory_alert_cancelsearchonlycriteria), getString(R.string.ui_label_remove))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        dialog.dismiss()
                        val zcColumn = multiSearchAdapter.getItem(pos) ?: return@setOnClickListener
                        // Marking the criteria changed makes the positive action state 1 enabled
                        // and makes onPositiveButtonClicked apply instead of reset.
                        fragmentContainerHelper?.setPositiveButtonAction(1, true)
                        viewModel.isCriteriaChanged = true
                        // Keep the first visible row at its offset while the reset column moves
                        val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                        var topOffset = 0
                        if (firstVisibleItemPosition >= 0) {
                            val child = layoutManager.findViewByPosition(firstVisibleItemPosition)!!
                            // The offset is the row's decorated top minus its top decoration
                            // height; for example, 40px and 0 gives 40. It is restored after the
                            // notifications so the list does not jump.
                            topOffset = layoutManager.getDecoratedTop(child) - layoutManager.getTopDecorationHeight(child)
                        }
                        ZCViewUtil.resetSearchCondition(zcColumn)
                        multiSearchAdapter.setZcColumns(updatedColumnsToSearchOn)
                        itemAnimator.positionOfChangeAnimation = pos
                        // The move runs from pos to wherever indexOf now finds the column. For
                        // example, if it was pos 0 and is now index 3, the row animates down three
                        // places; an unchanged index moves it onto itself.
                        multiSearchAdapter.notifyItemMoved(pos, updatedColumnsToSearchOn.indexOf(zcColumn))
                        // Clearing the pool and notifying the full range rebinds every row from
                        // the updated list instead of reusing pooled holders.
                        multiSearchList.recycledViewPool.clear()
                        multiSearchAdapter.notifyItemRangeChanged(0, updatedColumnsToSearchOn.size)
                        if (firstVisibleItemPosition >= 0) {
                            layoutManager.scrollToPositionWithOffset(firstVisibleItemPosition, topOffset)
                        }
                    }
                }
            }
        })
        multiSearchList.adapter = multiSearchAdapter

        // In sub-field mode the criteria count as changed from the start, so
        // onPositiveButtonClicked applies and onInterceptButtonClick never shows the clear dialog.
        if (viewModel.isSubFieldSearch) {
            viewModel.isCriteriaChanged = true
        }
        updateContainerConfiguration()
    }

    /**
     * Stores the column under "SEARCH_ZC_COLUMN" for the condition screen. The helper gets the
     * first try with screen 1; if there is no helper or it returns false, the same arguments go to
     * ReportActionContainerActivity, and its result arrives under request code 4000.
     */
    fun doRegularSearch(selectedColumn: ZCColumn) {
        selectedSearchColumn = selectedColumn
        ZCBaseUtil.setUserObject("SEARCH_ZC_COLUMN", selectedSearchColumn!!)
        val args = Bundle()
        args.putBoolean("SubfieldSearch", viewModel.isSubFieldSearch)
        if (fragmentContainerHelper == null || !fragmentContainerHelper!!.handleOpenScreenReportAction(this, 1, args, 4000)) {
            val intent = Intent(mActivity, ReportActionContainerActivity::class.java)
            intent.putExtra("REPORT_ACTION_SCREEN", "SELECT_SEARCH_CONDITION")
            intent.putExtras(args)
            startActivityForResult(intent, 4000)
        }
    }

    /**
     * Mirrors doRegularSearch but stores the composite column and forces SubfieldSearch to true.
     * It uses screen 2 and the "REPORT_ACTION_APPLY_CRITERIA" activity fallback, and the result
     * also arrives under 4000.
     */
    fun doSubfieldsSearch(selectedColumn: ZCColumn) {
        selectedSearchColumn = selectedColumn
        ZCBaseUtil.setUserObject("SearchCompositeColumn", selectedColumn)
        val subfieldArgs = Bundle()
        subfieldArgs.putSerializable("actionType", ZCActionType.SEARCH)
        subfieldArgs.putBoolean("SubfieldSearch", true)
        if (fragmentContainerHelper == null || !fragmentContainerHelper!!.handleOpenScreenReportAction(this, 2, subfieldArgs, 4000)) {
            val intent = Intent(mActivity, ReportActionContainerActivity::class.java)
            intent.putExtra("REPORT_ACTION_SCREEN", "REPORT_ACTION_APPLY_CRITERIA")
            intent.putExtras(subfieldArgs)
            startActivityForResult(intent, 4000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The adapter is null when no view was built, for example after the early return in
        // onViewCreated, so the list refresh below is skipped.
        val adapter = if (::multiSearchList.isInitialized) multiSearchList.adapter as MultiSearchAdapter? else null
        when (requestCode) {
            // In sub-field mode, the edited columns' conditions are written back into the
            // composite field's sub columns and OK goes to the parent; the return skips the final
            // notify. In top-level mode, the list is rebound and scrolled to the selected column,
            // and the sub-field walkthrough may be shown if that column's sub fields now hold a
            // condition.
            4000 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val updatedColumnsToSearchOn = viewModel.searchSupportedColumns
                    if (viewModel.isSubFieldSearch) {
                        ZCViewUtil.setSearchConditionFromColumns(updatedColumnsToSearchOn, viewModel.compositeField!!.subColumns)
                        fragmentContainerHelper?.sendResultToParent(this, Activity.RESULT_OK, null)
                        return
                    } else {
                        fragmentContainerHelper?.setPositiveButtonAction(1, true)
                        viewModel.isCriteriaChanged = true
                        if (adapter != null) {
                            adapter.setZcColumns(updatedColumnsToSearchOn)
                            multiSearchList.recycledViewPool.clear()
                            adapter.notifyDataSetChanged()
                            scrollToSelectedColumn()
                            if (!mActivity.isFinishing && ZCViewUtil.isSubFieldsHasCondition(selectedSearchColumn)) {
                                ZCViewUtil.showWalkThroughInfoForSubfieldSearchIfNeeded(mActivity, multiSearchList, selectedSearchColumn, adapter.getAdapterPositionForZCColumn(selectedSearchColumn!!), null)
                            }
                        }
                    }
                }
            }
            // A history pick applies the search at once and forwards both the result code and the
            // data to the parent.
            4001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.applyCriteria(ZCActionType.SEARCH)
                    fragmentContainerHelper?.sendResultToParent(this, resultCode, data)
                }
            }
        }
        // Runs for every request code except the early return in sub-field mode.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Scrolls only when the selected column has a condition of its own or in its sub fields, and
     * only when its row is not fully visible. For example, if position 12 is outside the visible
     * rows 3 to 9, it scrolls to 12 with an 8dp offset; a negative position uses offset 0.
     */
    private fun scrollToSelectedColumn() {
        val adapter = multiSearchList.adapter as MultiSearchAdapter? ?: return
        val zcColumn = selectedSearchColumn ?: return
        if (zcColumn.condition == null && !ZCViewUtil.isSubFieldsHasCondition(selectedSearchColumn)) return
        val adapterPositionForZCColumn = adapter.getAdapterPositionForZCColumn(zcColumn)
        val layoutManager = multiSearchList.layoutManager as LinearLayoutManager
        val firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
        if (adapterPositionForZCColumn < firstCompletelyVisibleItemPosition || adapterPositionForZCColumn > lastCompletelyVisibleItemPosition) {
            layoutManager.scrollToPositionWithOffset(adapterPositionForZCColumn, if (adapterPositionForZCColumn >= 0) ZCBaseUtil.dp2px(8, mActivity) else 0)
        }
    }

    /**
     * Sub-field mode always uses positive state 3. Otherwise a change gives state 1 enabled, a
     * search already applied with no edits gives state 2 enabled, and anything else gives state 1
     * disabled. Example: reopening an applied search without edits shows state 2.
     */
    override fun updateContainerConfiguration() {
        fragmentContainerHelper?.apply {
            setTitle(getString(R.string.ui_label_search))
            setNegativeButtonAction(1, true)
            if (viewModel.isSubFieldSearch) {
                setPositiveButtonAction(3, true)
            } else {
                if (viewModel.isCriteriaChanged) {
                    setPositiveButtonAction(1, true)
                } else if (viewModel.isSearchCriteriaAppliedInitially) {
                    setPositiveButtonAction(2, true)
                } else {
                    setPositiveButtonAction(1, false)
                }
            }
        }
    }

    /**
     * Button 1 is intercepted only while nothing has changed. Confirming the dialog resets the
     * search and sends OK, and returning true tells the caller the click was handled; every other
     * case returns false.
     */
    override fun onInterceptButtonClick(buttonType: Int): Boolean {
        if (buttonType == 1) {
            if (!viewModel.isCriteriaChanged) {
                ReportActionContainerActivity.showDialogOnClearCriteria(mActivity, fragmentContainerHelper,
                        ZCActionType.SEARCH
                ) {
                    viewModel.resetSearchCriteria()
                    fragmentContainerHelper?.sendResultToParent(this@ApplySearchCriteriaFragment, Activity.RESULT_OK, null)
                }
                return true
            }
        }
        return false
    }

    /**
     * With no change, this path resets the search instead of applying it; either way it reports
     * RESULT_OK.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {
        if (viewModel.isCriteriaChanged) {
            viewModel.applyCriteria(ZCActionType.SEARCH)
        } else {
            viewModel.resetSearchCriteria()
        }
        return ReportActionFragmentContainerHelper.ResultHolder.RESULT_OK
    }

    /**
     * Clears zcColumnsTemp only for a top-level search, matching where onViewCreated filled it,
     * and skips everything if onCreate returned early.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::viewModel.isInitialized) {
            if (viewModel.isSubFieldSearch) return
            viewModel.report.zcColumnsTemp.clear()
        }
    }

    override fun getFragmentView(): View? {
        return null
    }

    override fun reloadComponent() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

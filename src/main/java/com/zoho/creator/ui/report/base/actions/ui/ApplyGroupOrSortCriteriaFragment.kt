/*
 * Lets the user edit the group-by or sort criteria of the current report, inside a container that
 * owns the title and the positive and negative buttons through
 * ReportActionFragmentContainerHelper. onCreate reads the action type from the arguments and
 * initialises the view model. onViewCreated builds a two-section list, with arranged columns first
 * and unsorted columns after a divider row, and supports dragging within it. The fragment then
 * watches the view model's order-change events to animate rows between the sections. Taps, drags
 * and deletes all change a column's order through the view model, which fires those events. The
 * container's buttons later call onInterceptButtonClick and onPositiveButtonClicked to apply,
 * reset or clear the criteria.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.report.base.AdapterForChooserList
import com.zoho.creator.ui.report.base.CustomRecylerViewItemAnimator
import com.zoho.creator.ui.report.base.ItemTouchHelperCallback
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.viewmodels.ReportGroupSortActionViewModel

/**
 * Acts as the container's ActionFragmentListener, so the container drives the title, the button
 * states and the button clicks through the overrides below.
 */
class ApplyGroupOrSortCriteriaFragment : ZCFragment(), ReportActionFragmentContainerHelper.ActionFragmentListener{

    /**
     * Left uninitialised when the app's static objects were cleared, because onCreate returns
     * before assigning it; onViewCreated returns early in the same case.
     */
    lateinit var viewModel : ReportGroupSortActionViewModel
    private lateinit var sortGroupList: CustomRecyclerView
    private lateinit var mActivity: ZCBaseActivity

    // Whether this fragment edits the sort or the group-by criteria
    private var actionType = ZCActionType.GROUP_BY

    /**
     * Set when a grid-report row is tapped and read with !! in onActivityResult, so it must be
     * assigned before the options screen returns a result.
     */
    var currentSelectedColumn : ZCColumn? = null

    /**
     * Injected by the container and may be null, so every use goes through
     * getFragmentContainerHelper()?.
     */
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null

    fun getFragmentContainerHelper(): ReportActionFragmentContainerHelper? {
        return fragmentContainerHelper
    }

    override fun setFragmentContainerHelper(fragmentContainerHelper: ReportActionFragmentContainerHelper?) {
        this.fragmentContainerHelper = fragmentContainerHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity
        if (ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }
        viewModel = ViewModelProvider(this).get(ReportGroupSortActionViewModel::class.java)
        // The arguments must exist and hold a ZCActionType under "actionType"; otherwise the !! or
        // the cast throws.
        val bundle = arguments!!
        actionType = bundle.getSerializable("actionType") as ZCActionType

        // The current application and view must both be non-null at this point, or the !! throws.
        viewModel.init(ZOHOCreator.currentApplication!!,ZOHOCreator.currentView!!, actionType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.apply_criteria_layout, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        if (ZOHOCreator.isAppStaticObjectsCleared) {
            return
        }
        sortGroupList = view.findViewById<View>(R.id.multisearch_listview) as CustomRecyclerView
        sortGroupList.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL,false)
        sortGroupList.itemAnimator = CustomRecylerViewItemAnimator()
        sortGroupList.setPadding(0, ZCBaseUtil.dp2px(15, mActivity), 0,0)


        // Builds the adapter once from the view model's current lists; later calls to setAdapter
        // only swap in new data.
        setAdapter(viewModel.unSortedList,viewModel.arrangedColumns)

        // Each order change from the view model marks the criteria as changed, enables the
        // positive button in mode 1, and animates the moved row.
        viewModel.orderChangedEventLiveData.observerEvent(viewLifecycleOwner){
            getFragmentContainerHelper()?.setPositiveButtonAction(1, true)
            viewModel.isCriteriaChanged = true
            runAnimationForChangeData(it)
        }
        // Runs once the list exists, so the title and button states match the view model's state.
        updateContainerConfiguration()
    }

    override fun reloadComponent() {

    }

    /**
     * On the first call, creates the adapter, the drag support and the row listeners. On later
     * calls, passes the new sections to the existing adapter.
     */
    private fun setAdapter(unSortedList : List<ZCColumn>, arrangedColumns : List<ZCColumn>) {
        if(sortGroupList.adapter == null) {

            // Section order matters: index 0 holds the arranged columns and index 1 the unsorted
            // ones. The position arithmetic in runAnimationForChangeData assumes this order.
            val subItemList = ArrayList<List<ZCColumn>>()
            subItemList.add(arrangedColumns)
            subItemList.add(unSortedList)

            val sortGroupAdapter = GroupSortAdapter(
                requireActivity() as ZCBaseActivity, ZCBaseUtil.getThemeColor(
                    viewModel.zcApp.themeColor,mActivity
                ),
                viewModel.supportedColumnsList, subItemList
            )
            sortGroupList.adapter = sortGroupAdapter
            val callback = ItemTouchHelperCallback(sortGroupAdapter)
            // Limits dragging so a row cannot be moved below the divider that starts the unsorted
            // section.
            callback.setRestrictBounds(true, object : ItemTouchHelperCallback.RestrictBoundsListener {
                override fun getBottomOffsetToRestrict(viewHolder: RecyclerView.ViewHolder): Int {

                    // Dragging is bounded by the header of the unsorted section (view type 1)
                    for (i in 0 until sortGroupList.childCount) {
                        // Scans only the attached children. The bound is one pixel above the first
                        // visible row of view type 1; if none is visible, the whole list height is
                        // allowed.
                        val position = sortGroupList.getChildAdapterPosition(sortGroupList.getChildAt(i))
                        if (sortGroupAdapter.getItemViewType(position) == 1) {
                            return sortGroupList.getChildAt(i).top - 1
                        }
                    }
                    return sortGroupList.height
                }

                override fun getFirstItemTopMargin(): Int {
                    return 0
                }
            })
            val helper = ItemTouchHelper(callback)
            helper.attachToRecyclerView(sortGroupList)
            sortGroupAdapter.onItemTouchListener = (object  : GroupSortAdapter.OnItemTouchListener{
                override fun onItemClick(position: Int, v: View?) {
                    val selectedColumn = sortGroupAdapter.getItem(position)

                    // Grid reports push a full options screen whose answer comes back through
                    // onActivityResult. Other reports use a simple ascending/descending dialog.
                    if (viewModel.report.isGridView){
                        currentSelectedColumn = selectedColumn
                        val options = Bundle()
                        options.putInt("Options_state", 100)
                        val optionsListingFragment = OptionsListingFragment()
                        optionsListingFragment.setZcColumn(selectedColumn)
                        optionsListingFragment.setZCCondition(selectedColumn.getCondition())
                        // Request code 4000 is the one that onActivityResult matches to map the
                        // chosen label back to an order.
                        optionsListingFragment.setTargetFragment(this@ApplyGroupOrSortCriteriaFragment,4000)
                        optionsListingFragment.setArguments(options)
                        val transaction = parentFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.anim.slide_in_from_right,
                                R.anim.slide_out_to_right,
                                R.anim.slide_in_from_right,
                                R.anim.slide_out_to_right)
                        // Adds the options screen on top of this fragment, using this fragment's
                        // id as the container. The back-stack entry lets Back remove it.
                        transaction.add(
                            id, optionsListingFragment,
                            "Option_Selection_Fragment"
                        )
                        transaction.addToBackStack("Option_Selection_Fragment")
                        // Commits even if the state has already been saved; such a transaction can
                        // be lost if the activity is later restored.
                        transaction.commitAllowingStateLoss()
                    }else {
                        val label: MutableList<String> = ArrayList()
                        label.add(getString(R.string.recordlisting_label_ascending))
                        label.add(getString(R.string.recordlisting_label_descending))
                        // Preselects the label that matches the column's current order: 1 is
                        // ascending and 2 is descending. Any other value passes an empty string.
                        val selectItem = when (selectedColumn.sortValue) {
                            1 -> getString(R.string.recordlisting_label_ascending)
                            2 -> getString(R.string.recordlisting_label_descending)
                            else -> ""
                        }
                        val rootLayout = ZCViewUtil.showAlertDialogWithSingleChooser(
                            (mActivity), label, selectItem, selectedColumn.displayName
                        )
                        val listView = rootLayout.findViewById<View>(R.id.listViewChooser) as ListView
                        val adapter = listView.adapter as AdapterForChooserList
                        listView.setOnItemClickListener { parent, view, position, _ ->
                            adapter.toggleChecked(position)
                            // Converts the chosen row to an order: row 0 (ascending) becomes 1 and
                            // row 1 (descending) becomes 2, matching the label order above.
                            viewModel.setOrderForColumn(selectedColumn, position + 1)
                            rootLayout.dismiss()
                        }
                    }
                }


                // Starts a drag only when the adapter reports a touch on a row that has a holder.
                override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
                    viewHolder?.let {
                        helper.startDrag(it)
                    }
                }

                override fun onDeleteIconClick(column: ZCColumn, position: Int) {
                    performDeleteAction(column,position)
                }

                // Reads the column before notifying the move, so it still refers to the row at
                // fromPosition. The view model gets the new position first, then the adapter
                // animates the swap.
                override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                    val column = sortGroupAdapter.getItem(fromPosition)
                    viewModel.changePositionForGroupedOrSortedColumn(column,toPosition)
                    sortGroupAdapter.notifyItemMoved(fromPosition,toPosition)
                }
            })
        }else {
            // Reuses the existing adapter and hands it freshly built sections in the same
            // arranged-then-unsorted order.
            val adapter = sortGroupList.adapter as GroupSortAdapter
            val subItemList = ArrayList<List<ZCColumn>>()
            subItemList.add(arrangedColumns)
            subItemList.add(unSortedList)
            adapter.toggleChecked(subItemList)
        }
    }

    /**
     * Called by the container and from onViewCreated. The title follows the action type and the
     * negative button is always enabled in mode 1. The positive button is enabled in mode 1 when
     * something changed, enabled in mode 2 when nothing changed but criteria are already applied,
     * and otherwise disabled.
     */
    override fun updateContainerConfiguration() {
        getFragmentContainerHelper()?.let {
            if (viewModel.actionType == ZCActionType.GROUP_BY) {
                it.setTitle(getString(R.string.recordlisting_label_group))
            } else {
                it.setTitle(getString(R.string.recordlisting_label_sort))
            }
            it.setNegativeButtonAction(1, true)
            if (viewModel.isCriteriaChanged) {
                it.setPositiveButtonAction(1, true)
            } else {
                if (viewModel.isCriteriaApplied(null, viewModel.actionType)) {
                    it.setPositiveButtonAction(2, true)
                } else {
                    it.setPositiveButtonAction(1, false)
                }
            }
        }
    }

    /**
     * Consumes button type 1 only when nothing was changed: it asks whether to clear the applied
     * criteria and returns true so the container does not continue. Every other case returns false
     * and lets the container handle the click.
     */
    override fun onInterceptButtonClick(buttonType: Int): Boolean {

        if(buttonType == 1) {
            // no state changed user attempted to clear the previously applied criteria
            if (!viewModel.isCriteriaChanged){
                ReportActionContainerActivity.showDialogOnClearCriteria(
                        mActivity, getFragmentContainerHelper(), viewModel.actionType
                ) {
                    // At this state user tapped on reset action so reset the existing state
                    viewModel.resetCriteria()
                    // Now user attempted to clear the previously applied criteria, so sending a result to the report fragment to reset the data
                    getFragmentContainerHelper()?.sendResultToParent(
                            this@ApplyGroupOrSortCriteriaFragment, Activity.RESULT_OK, null
                    )
                }
                return true
            }

        }
        return false
    }

    /**
     * Applies the edited criteria when something changed and resets them otherwise; either way the
     * container receives RESULT_OK.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {

        if(viewModel.isCriteriaChanged) {
            viewModel.applyCriteria(actionType)
        }else {
            viewModel.resetCriteria()
        }

        return ReportActionFragmentContainerHelper.ResultHolder.RESULT_OK
    }

    /**
     * Asks for confirmation before removing a column from the criteria. The message depends on the
     * action type; any type other than SORT or GROUP_BY gets an empty message, and no dialog is
     * shown.
     */
    fun performDeleteAction(column: ZCColumn, position: Int) {
        val mMessage: String
        val buttonName = mActivity.resources.getString(R.string.ui_label_remove)
        mMessage = if (ZCActionType.SORT === actionType) {
            mActivity.resources.getString(R.string.recordlisting_alert_sortdelete)
        } else if (ZCActionType.GROUP_BY === actionType) {
            mActivity.resources.getString(R.string.recordlisting_alert_groupdelete)
        } else {
            ""
        }
        if (mMessage.isNotEmpty()) {
            val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                mActivity,
                "",
                mMessage,
                buttonName
            )

            // Lets the container style or configure the dialog before the click handler is
            // attached.
            getFragmentContainerHelper()?.setConfigToDialog(dialog)

            // Replaces the positive button's click handler so the dialog closes first and then the
            // column is removed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    dialog.dismiss()
                    handleCriteriaDeletion(column,position)
            }
        }
    }

    /**
     * Removing a column means giving it order 0; the view model then fires an order-change event,
     * which moves the row into the unsorted section.
     */
    private fun handleCriteriaDeletion(column: ZCColumn,position: Int) {
        viewModel.setOrderForColumn(column,0)
    }

    /**
     * Turns a view-model change into adapter notifications. Arranged rows sit at their list
     * positions, one divider row follows them, and unsorted rows sit at arranged size + 1 + list
     * position.
     */
    private fun runAnimationForChangeData(changeData: ReportGroupSortActionViewModel.ChangeData) {
        val adapter = sortGroupList.adapter as GroupSortAdapter?
        if(adapter != null) {
            val itemAnimator = sortGroupList.itemAnimator as CustomRecylerViewItemAnimator
            val layoutManager = sortGroupList.layoutManager as LinearLayoutManager
            // Saves the first fully visible row and its top offset so the scroll position can be
            // restored after the notifications below.
            val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
            val offset = if(firstVisibleItemPosition >= 0) {
                val firstVisibleView = layoutManager.findViewByPosition(firstVisibleItemPosition)!!
                layoutManager.getDecoratedTop(firstVisibleView) - layoutManager.getTopDecorationHeight(firstVisibleView)
            }else {
                0
            }
            // The adapter must hold the new lists before any notify call, so rebinding uses the
            // updated data.
            adapter.setChangedData(viewModel.arrangedColumns,viewModel.unSortedList)
            val animationPosition1 : Int
            val animationToPosition1: Int
            if (changeData.fromOrder == 0) {
                // add animation since 'from' order will be empty means previously appended in unsorted from
                animationPosition1 = changeData.previousArrangedColumnSize + 1 + changeData.fromListPosition
                animationToPosition1 = changeData.toListPosition
            }else if(changeData.toOrder == 0) {
                // delete animation since 'to' order will be empty means appended in unsorted from
                animationPosition1 = changeData.fromListPosition
                // The column goes to the unsorted section, so its new adapter position uses the
                // arranged size after removal. For example, with 1 arranged column left and
                // unsorted list position 0, the target is 1 + 1 + 0 = 2.
                animationToPosition1 = viewModel.arrangedColumns.size + 1 + changeData.toListPosition
            }else {
                animationPosition1 = changeData.fromListPosition
                animationToPosition1 = changeData.toListPosition
            }

            // When the row stays in place, such as a change between ascending and descending, only
            // that row is rebound.
            if(animationPosition1 == animationToPosition1) {
                // sending notifyItemChanged call to refresh the adapter
                adapter.notifyItemChanged(animationPosition1)
            }else {
                // Tells the custom animator which row the change animation belongs to, before the
                // move is notified.
                itemAnimator.positionOfChangeAnimation = animationPosition1
                // notifyItemMoved will trigger the animation on toItemPosition
                adapter.notifyItemMoved(animationPosition1,animationToPosition1)
                // calling notifyItemChanged on changed position to refresh the adapter
                adapter.notifyItemChanged(animationPosition1)
                adapter.notifyItemChanged(animationToPosition1)
                // When the arranged section held exactly one column before the change and is still
                // non-empty, row 0 is also rebound.
                if(changeData.previousArrangedColumnSize == 1) {
                    if(viewModel.arrangedColumns.isNotEmpty()) {
                        adapter.notifyItemChanged(0)
                    }
                }
            }
            // Restores the saved scroll position so the list does not jump when rows move between
            // sections.
            if(firstVisibleItemPosition >= 0) {
                layoutManager.scrollToPositionWithOffset(firstVisibleItemPosition,offset)
            }
        }
    }

    /**
     * Handles the answer from the options screen opened with request code 4000. The returned
     * "SELECTED_STRING" is matched, ignoring case, against the ascending and descending labels to
     * give order 1 or 2; any other string gives 0, which removes the column. On RESULT_OK, data
     * must not be null, or the !! throws.
     */
    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            4000 ->{
                if(resultCode == Activity.RESULT_OK){
                    val selectedItem = data!!.getStringExtra("SELECTED_STRING")
                    if (selectedItem != null) {
                        if (selectedItem.equals(getString(R.string.recordlisting_label_ascending), ignoreCase = true)) {
                            viewModel.setOrderForColumn(currentSelectedColumn!!,1)
                        }else if( selectedItem.equals(getString(R.string.recordlisting_label_descending), ignoreCase = true)){
                            viewModel.setOrderForColumn(currentSelectedColumn!!,2)
                        }else {
                            viewModel.setOrderForColumn(currentSelectedColumn!!,0)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of a view, even though onCreateView inflates one.
     */
    override fun getFragmentView(): View? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

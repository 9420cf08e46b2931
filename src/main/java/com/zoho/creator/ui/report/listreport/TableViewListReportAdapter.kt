/*
 * Feeds a sectioned RecyclerView that shows a report as table rows. Groups become pinned header
 * rows and records become cell rows built by TableViewListReportItemViewBuilderHelper; when the
 * first group carries aggregate data, each section ends with a summary row of view type 1. Holders
 * are created once, with their cell views looked up by tag in adapterColumns order, and are then
 * bound per position. Taps either run the record's on-tap action or, in bulk action mode, toggle
 * selection. Selection lives on each ZCRecord's isSelected flag, while selectedRecordsCount and
 * maxRecordCountForBulkAction summarise it under a cap of 1000 records.
 */
package com.zoho.creator.ui.report.listreport

import android.os.Build
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordActionType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler

/**
 * adapterColumns mixes ZCAction and ZCColumn entries that define the cell order, and widthList and
 * totalWidth are handed unchanged to the builder for every row so that all rows share the same
 * column widths.
 */
class TableViewListReportAdapter(
    private val activity: ZCBaseActivity,
    zcFragment: ZCFragment,
    private val report: ZCReport,
    zcGroups: List<ZCGroup>,
    zcRecords: List<ZCRecord>,
    private val adapterColumns: List<Any>,
    private val actionHandler: ReportActionHandler,
    private val widthList: List<Int>,
    private val totalWidth: Int
) : AbstractSectionBaseAdapter<CustomBaseViewHolder, ZCGroup, ZCRecord>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private val itemViewBuilder: TableViewListReportItemViewBuilderHelper =
        TableViewListReportItemViewBuilderHelper(
            activity,
            zcFragment,
            report,
            adapterColumns,
            actionHandler
        )
    /**
     * Its width becomes the minimum width of every section header.
     */
    private val display: Display = activity.windowManager.defaultDisplay
    /**
     * The group and record lists are copies, so setRecords can replace their contents without
     * touching the caller's lists; getAdapterPositionOfZCRecord expects zcRecords to list grouped
     * records in the same order as the groups.
     */
    private val zcGroups = zcGroups.toMutableList()
    private val zcRecords = zcRecords.toMutableList()

    var isBulkActionMode: Boolean = false
        private set
    var adapterItemListener: AdapterItemListener? = null
    /**
     * Changes by one on each bulk tap and is rebuilt by toggleSelectionForAllRecords and
     * setRecords; once it reaches 1000, no further record can be selected.
     */
    var selectedRecordsCount: Int = 0
        private set
    var currentBulkAction: ZCAction? = null
        private set
    /**
     * Set by the caller; while true, binding animates the row checkbox in or out to match
     * isBulkActionMode.
     */
    var isRunAnimationForBulkSelection: Boolean = false

    /**
     * Stays null until a select-all runs; after that it holds how many loaded records the current
     * bulk action can run on, and toggling selection off resets it to null.
     */
    private var maxRecordCountForBulkAction: Int? = null

    override fun isSectionBasedAdapter(): Boolean {
        return report.isGrouped()
    }

    /**
     * In a grouped report each group yields one header row followed by its records.
     */
    override fun getSectionCount(): Int {
        return zcGroups.size
    }

    // The last row of each section shows the aggregate summary (view type 1)
    override fun getItemViewType(sectionPos: Int, atPosition: Int): Int {
        return if (isAggregateSummaryEnabled() && atPosition + 1 == getItemCountForSection(sectionPos)) {
            1
        } else {
            super.getItemViewType(sectionPos, atPosition)
        }
    }

    /**
     * A sectionPos of -1 stands for the flat, ungrouped list; in a section, the extra row is the
     * aggregate summary row.
     */
    override fun getItemCountForSection(sectionPos: Int): Int {
        return if (sectionPos == -1) {
            zcRecords.size
        } else {
            if (isAggregateSummaryEnabled()) {
                getSection(sectionPos).groupRecords.size + 1
            } else {
                getSection(sectionPos).groupRecords.size
            }
        }
    }

    fun getSection(sectionPos: Int): ZCGroup {
        return zcGroups[sectionPos]
    }

    /**
     * Group records are cast to ZCRecord, so a group holding any other type fails here.
     */
    fun getItem(sectionPos: Int, atPosition: Int): ZCRecord {
        return if (sectionPos == -1) {
            zcRecords[atPosition]
        } else {
            getSection(sectionPos).groupRecords[atPosition] as ZCRecord
        }
    }

    /**
     * Only the first group is checked, so its aggregate list alone decides whether every section
     * gets a summary row.
     */
    private fun isAggregateSummaryEnabled(): Boolean {
        if (!zcGroups.isEmpty()) {
            val aggregateDataList = zcGroups[0].aggregateDataList
            if (aggregateDataList != null && !aggregateDataList.isEmpty()) {
                return true
            }
        }
        return false
    }

    override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        // The tag 1 marks the inflated view as a section header.
        val sectionView = inflater.inflate(R.layout.group_by_title_layout, parent, false)
        sectionView.tag = 1
        sectionView.setBackgroundColor(ContextCompat.getColor(activity, R.color.table_report_section_header_color))
        val headerViewHolder = HeaderViewHolder(sectionView)
        headerViewHolder.groupbyHeaderTextView.setTextColor(
            ContextCompat.getColor(activity, R.color.table_report_section_header_textcolor)
        )
        // The title spans at least the display width but no more than the RecyclerView's measured
        // width, once the RecyclerView is attached.
        headerViewHolder.groupbyHeaderTextView.minimumWidth = display.width
        val recyclerView = recyclerView
        recyclerView?.let { headerViewHolder.groupbyHeaderTextView.maxWidth = it.getMeasuredWidth() }
        // A null listener still leaves the header clickable, so a tap on it does nothing.
        sectionView.setOnClickListener(null)
        return headerViewHolder
    }

    override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val itemViewHolder: CustomBaseViewHolderWithoutSwipe = if (viewType == 1) {
            // View type 1 comes from getItemViewType for the last row of a section.
            AggregateDataViewHolder(
                itemViewBuilder.getContentView(parent, true, widthList, totalWidth)
            )
        } else {
            ItemViewHolder(itemViewBuilder.getContentView(parent, false, widthList, totalWidth))
        }
        val itemView = itemViewHolder.itemView
        // A FrameLayout supports a foreground on Lollipop and later, while any other View only
        // supports one from API 23, hence the two branches.
        if (itemView is FrameLayout && ZCViewUtil.IS_ABOVE_LOLLIPOP) {
            itemView.foreground = ZCViewUtil.getSelectorDrawableForRecordListing(null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemViewHolder.itemView.foreground = ZCViewUtil.getSelectorDrawableForRecordListing(null)
        }
        if (itemViewHolder is ItemViewHolder) {
            // viewsList is filled in adapterColumns order: an action cell is tagged with the
            // ZCAction object itself and a data cell with its fieldName.
            for (column in adapterColumns) {
                if (column is ZCAction) {
                    itemViewHolder.viewsList.add(itemViewHolder.itemView.findViewWithTag(column))
                } else if (column is ZCColumn) {
                    itemViewHolder.viewsList.add(itemViewHolder.itemView.findViewWithTag(column.fieldName))
                }
            }
        } else if (itemViewHolder is AggregateDataViewHolder) {
            // Summary cells carry a "zcAggregateData_" prefix before the field name, and actions
            // get no entry, so this list can be shorter than adapterColumns.
            for (column in adapterColumns) {
                if (column is ZCColumn) {
                    itemViewHolder.viewsList.add(itemViewHolder.itemView.findViewWithTag("zcAggregateData_${column.fieldName}"))
                }
            }
        }
        return itemViewHolder
    }

    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionPos: Int) {
        holder as HeaderViewHolder
        // The title is built from the group at sectionPos together with the report.
        holder.groupbyHeaderTextView.text = ZCViewUtil.getTitle(report, zcGroups, sectionPos, activity, true)
    }

    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionPos: Int, atPosition: Int) {
        if (holder is AggregateDataViewHolder) {
            holder.let {
                val aggregateDataList = zcGroups[sectionPos].aggregateDataList
                // INVISIBLE rather than GONE keeps the space of the checkbox column, so the
                // summary cells stay under their columns.
                it.menuContainer?.visibility = View.INVISIBLE
                if (aggregateDataList != null) {
                    itemViewBuilder.setAggregateDataListInView(it, adapterColumns, aggregateDataList)
                }
            }
        } else if (holder is ItemViewHolder) {
            holder.let {
                val zcRecord = getItem(sectionPos, atPosition)
                // Field values are bound before the checkbox animation, because
                // setFieldValuesInView also receives the bulk mode state.
                itemViewBuilder.setFieldValuesInView(it, zcRecord, isBulkActionMode)
                if (isBulkActionMode) {
                    // Entering bulk mode hides the checkbox first and then animates it in; leaving
                    // bulk mode shows it first and then animates it out. Without the flag, nothing
                    // is animated.
                    if (isRunAnimationForBulkSelection) {
                        it.tableCheckBox.visibility = View.GONE
                        ZCViewUtil.runAnimationForRecordListBulkSelection(activity, it.tableCheckBox, true)
                    }
                } else if (isRunAnimationForBulkSelection) {
                    it.tableCheckBox.visibility = View.VISIBLE
                    ZCViewUtil.runCloseAnimationForRecordListBulkSelection(activity, it.tableCheckBox, true)
                }
                // The record menu is only set up outside bulk mode; its click opens the dialog of
                // more actions for this record.
                if (!isBulkActionMode) {
                    val recordMenuAction = zcRecord.recordMenuAction
                    if (recordMenuAction == null || recordMenuAction.actions.size <= 0) {
                        it.recordMenuLayout.visibility = View.INVISIBLE
                    } else {
                        it.recordMenuLayout.visibility = View.VISIBLE
                        it.recordMenuLayout.setOnClickListener {
                            ZCReportUIUtil.setMoreActionsDialog(
                                activity,
                                report,
                                actionHandler,
                                recordMenuAction,
                                zcRecord,
                                0
                            )
                        }
                    }
                }
                it.itemView.setOnClickListener {
                    val recyclerView = recyclerView
                    // Taps are ignored while the RecyclerView's layout is suppressed.
                    if (recyclerView == null || !recyclerView.isLayoutSuppressed()) {
                        performOnClickOperations(holder, zcRecord)
                    }
                }
                it.itemView.setOnLongClickListener {
                    val recyclerView = recyclerView
                    // Returning true consumes the long press even while layout is suppressed, so
                    // no click follows it.
                    if (recyclerView != null && recyclerView.isLayoutSuppressed()) {
                        return@setOnLongClickListener true
                    }
                    performOnLongClickOperations(zcRecord)
                    true
                }
            }
        }
    }

    private fun performOnClickOperations(holder: ItemViewHolder, zcRecord: ZCRecord) {
        if (isBulkActionMode) {
            // Records the current bulk action cannot run on are left untouched. currentBulkAction
            // must already have been set through setBulkActionMode.
            if (actionHandler.canExecuteActionForRecord(currentBulkAction!!, zcRecord)) {
                // Deselecting always works, but selecting stops at the cap: with 1000 records
                // selected, tapping an unselected record only reports
                // onMaximumNoOfRecordsSelected.
                if (zcRecord.isSelected || selectedRecordsCount != 1000) {
                    zcRecord.isSelected = !zcRecord.isSelected
                    itemViewBuilder.updateItemBackgroundForRecord(zcRecord, holder)
                    holder.tableCheckBox.isChecked = zcRecord.isSelected
                    if (zcRecord.isSelected) {
                        selectedRecordsCount++
                    } else {
                        selectedRecordsCount--
                    }
                    adapterItemListener?.onItemClicked()
                } else {
                    adapterItemListener?.onMaximumNoOfRecordsSelected()
                }
            }
        } else {
            val onTapRecordAction = zcRecord.onTapRecordAction
            // No action runs when the record has no on-tap action, its type is DO_NOTHING, or its
            // action list is empty.
            if (onTapRecordAction == null || onTapRecordAction.recordActionType == ZCRecordActionType.DO_NOTHING || onTapRecordAction.actions.isEmpty()) {
                return
            }
            // The first action runs directly when the type is SHOW_HEADER_OR_PERFORM_ACTION or
            // when only one action exists; otherwise a dialog lets the user choose.
            if (onTapRecordAction.recordActionType == ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION || onTapRecordAction.actions.size == 1) {
                actionHandler.executeAction(onTapRecordAction.actions[0] as ZCAction, zcRecord)
            } else {
                ZCReportUIUtil.setMoreActionsDialog(activity, report, actionHandler, onTapRecordAction, zcRecord, 0)
            }
            adapterItemListener?.onItemClicked()
        }
    }

    /**
     * Long press acts only outside the bulk action screen and only for
     * SHOW_HEADER_OR_PERFORM_ACTION, running the first action.
     */
    private fun performOnLongClickOperations(zcRecord: ZCRecord) {
        if (!report.isBulkActionScreen()) {
            val onLongPressRecordAction = zcRecord.onLongPressRecordAction
            if (onLongPressRecordAction != null && onLongPressRecordAction.recordActionType != ZCRecordActionType.DO_NOTHING && !onLongPressRecordAction.actions.isEmpty() && onLongPressRecordAction.recordActionType == ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION) {
                actionHandler.executeAction(onLongPressRecordAction.actions[0] as ZCAction, zcRecord)
            }
        }
    }

    /**
     * Null arguments leave the matching list empty.
     */
    fun setRecords(zcGroups: List<ZCGroup>?, zcRecords: List<ZCRecord>?) {
        this.zcGroups.clear()
        this.zcRecords.clear()
        zcGroups?.let { this.zcGroups.addAll(it) }
        zcRecords?.let { this.zcRecords.addAll(it) }
        // The maximum is recomputed only if a select-all had already set it.
        maxRecordCountForBulkAction?.let {
            reCalculateMaxRecordCountForBulkAction()
        }
        // Only zcRecords is counted, so the count is rebuilt from the flat list even for grouped
        // reports.
        reCalculateSelectionCount()
    }

    /**
     * Leaving bulk mode also drops the action and clears every selection.
     */
    fun setBulkActionMode(isBulkActionMode: Boolean, currentBulkAction: ZCAction? = null) {
        this.isBulkActionMode = isBulkActionMode
        if (isBulkActionMode) {
            this.currentBulkAction = currentBulkAction
        } else {
            this.currentBulkAction = null
            clearSelection()
        }
    }

    /**
     * Grouped reports are read from the group records and ungrouped ones from the flat list.
     */
    fun getSelectedRecords(): List<ZCRecord> {
        val recordList = ArrayList<ZCRecord>()
        if (report.isGrouped()) {
            for (group in zcGroups) {
                for (record in group.groupRecords) {
                    if (record.isSelected) {
                        recordList.add(record)
                    }
                }
            }
        } else {
            for (record in zcRecords) {
                if (record.isSelected) {
                    recordList.add(record)
                }
            }
        }
        return recordList
    }

    private fun reCalculateSelectionCount() {
        var selectedCount = 0
        for (record in zcRecords) {
            if (record.isSelected) {
                selectedCount++
            }
        }
        selectedRecordsCount = selectedCount
    }

    fun clearSelection() {
        toggleSelectionForAllRecords(false)
    }

    /**
     * In a grouped report, the flat index is walked through the groups, adding one header row per
     * group reached plus one summary row per earlier group when aggregates are enabled. With
     * groups of 3 and 2 and flat index 4, the walk gives 6, or 7 with summary rows: header, 3
     * records, summary, header, then the record.
     */
    fun getAdapterPositionOfZCRecord(record: ZCRecord): Int {
        return if (!isSectionBasedAdapter()) {
            zcRecords.indexOf(record)
        } else {
            var indexInGroup = zcRecords.indexOf(record)
            var adaptPos = indexInGroup
            var groupIndex = -1
            for (zcGroup in zcGroups) {
                val size = zcGroup.groupRecords.size
                groupIndex++
                adaptPos++
                if (size > indexInGroup) {
                    break
                }
                indexInGroup -= size
            }
            if (!isAggregateSummaryEnabled()) {
                adaptPos
            } else adaptPos + groupIndex * 1
        }
    }

    /**
     * Without criteria, every loaded record counts as eligible; with criteria, only records that
     * canExecuteActionForRecord accepts count.
     */
    private fun reCalculateMaxRecordCountForBulkAction() {
        maxRecordCountForBulkAction = if (currentBulkAction!!.isCriteriaSet) {
            var count = 0
            for (zcRecord in zcRecords) {
                if (actionHandler.canExecuteActionForRecord(currentBulkAction!!, zcRecord)) {
                    count++
                }
            }
            count
        } else {
            zcRecords.size
        }
    }

    /**
     * Select-all selects eligible records in order until 1000 are selected, deselects the rest,
     * and still counts the eligible records beyond the cap. For example, with 1200 eligible
     * records, 1000 are selected, the maximum becomes 1200 and the listener is told about the cap.
     */
    fun toggleSelectionForAllRecords(selectAll: Boolean) {
        selectedRecordsCount = 0
        if (selectAll) {
            // Index of the first record after the selection limit was reached, or -1
            var maxIndex = -1
            var maxCount = 0
            for (i in zcRecords.indices) {
                val zcRecord = zcRecords[i]
                if (actionHandler.canExecuteActionForRecord(currentBulkAction!!, zcRecord)) {
                    zcRecord.isSelected = selectAll
                    selectedRecordsCount++
                    maxCount++
                } else {
                    zcRecord.isSelected = false
                }
                // Reaching the cap records the index of the next record so that the remaining
                // records can be cleared below.
                if (selectedRecordsCount == 1000) {
                    maxIndex = i + 1
                    break
                }
            }
            if (maxIndex != -1) {
                var index = maxIndex
                while (index < zcRecords.size) {
                    val zcRecord = zcRecords[index]
                    if (actionHandler.canExecuteActionForRecord(currentBulkAction!!, zcRecord)) {
                        maxCount++
                    }
                    zcRecord.isSelected = false
                    index++
                }
                // The listener is only notified when records exist past the cap.
                if (selectedRecordsCount == 1000 && zcRecords.size > maxIndex) {
                    adapterItemListener?.onMaximumNoOfRecordsSelected()
                }
            }
            // When the cap is not reached, every record was visited, so maxCount already equals
            // the number of eligible records.
            maxRecordCountForBulkAction = maxCount
        } else {
            for (zcRecord in zcRecords) {
                zcRecord.isSelected = false
            }
            maxRecordCountForBulkAction = null
        }
    }

    /**
     * A null maxRecordCountForBulkAction, meaning no select-all has run, never matches the last
     * comparison.
     */
    fun isAllRecordsSelected(): Boolean {
        // Counts as all selected when the report total, the 1000 cap, the number of loaded
        // records, or the known maximum of selectable records is reached.
        return selectedRecordsCount == report.getTotalNoOfRecords() || selectedRecordsCount == 1000 || selectedRecordsCount == zcRecords.size || selectedRecordsCount == maxRecordCountForBulkAction
    }

    /**
     * Section headers stay pinned at the top while their section scrolls.
     */
    override fun getShouldPinHeader(): Boolean {
        return true
    }

    /**
     * onItemClicked follows a selection toggle or an on-tap action, and
     * onMaximumNoOfRecordsSelected follows a selection stopped by the 1000 cap.
     */
    interface AdapterItemListener {
        fun onItemClicked()
        fun onMaximumNoOfRecordsSelected()
    }

    class HeaderViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val groupbyHeaderTextView: ZCCustomTextView = itemView.findViewById(R.id.groupby_header_title)

        init {
            groupbyHeaderTextView.setTextStyle(ZCCustomTextStyle.NORMAL)
        }
    }

    class ItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        /**
         * Filled once when the holder is created, in adapterColumns order, for the builder to bind
         * cells by position.
         */
        val viewsList: MutableList<View> = ArrayList()
        val tableCheckBox: CheckBox = itemView.findViewById(R.id.table_report_bulkaction_checkbox)
        val checkBoxContainer: ViewSwitcher = itemView.findViewById(R.id.checkbox_container)
        val recordMenuLayout: View = itemView.findViewById(R.id.tablet_record_menu_view)
    }

    class AggregateDataViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val viewsList: MutableList<View> = ArrayList()
        /**
         * This uses the same id as the row checkbox container and may be absent; binding hides it
         * so that the summary row keeps its alignment.
         */
        val menuContainer: View? = itemView.findViewById(R.id.checkbox_container)
    }
}

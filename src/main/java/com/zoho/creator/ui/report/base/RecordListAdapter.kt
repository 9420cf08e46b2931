/*
 * Turns a report's records into swipeable rows, either as one flat list or under group headers,
 * for the section adapter base. Each item holder is built in code around the view from the quick
 * view layout builder, then filled for each record at bind time. The bound record is stored as the
 * row's tag so that swipe menu clicks can find it later. Whether the list is grouped comes from
 * the report or from the override pair, and that decides whether positions index zcRecords
 * (section -1) or a group's records. Bulk selection lives in each record's isSelected flag, and
 * selectedRecordsCount is kept in step by setRecords, taps and select all.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordActionType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.layoutbuilder.QuickViewZmlLayoutBuilder

/**
 * The records of a list, calendar or kanban report, each drawn from the report's quick view
 * layout, grouped under their group headers when the report is grouped. A tap, a long press, the
 * record menu and the swipe menus run the record's actions through the action handler; in bulk
 * action mode taps select records instead (at most 1000).
 */
class RecordListAdapter(
    private val activity: ZCBaseActivity,
    private val fragment: ZCFragment?,
    private val report: ZCReport,
    records: List<ZCRecord>?,
    recordItemLayoutBuilder: RecordItemLayoutBuilder,
    groups: List<ZCGroup>?,
    private val actionHandler: ReportActionHandler
) : AbstractSectionBaseAdapter<CustomBaseViewHolder, ZCGroup, ZCRecord>() {

    /**
     * One builder serves every row: it makes each holder's record view in
     * onCreateViewHolderForItem and fills it for a record in onBindViewHolderForItem.
     */
    private val layoutBuilder = QuickViewZmlLayoutBuilder(activity, report, actionHandler, recordItemLayoutBuilder)
    /**
     * The adapter's own copies of the lists it was given; groups are read when the adapter is
     * section based, records otherwise.
     */
    private val zcGroups = ArrayList<ZCGroup>()
    private val zcRecords = ArrayList<ZCRecord>()

    /** Shows the record's time or date on the left of each record (the calendar's lists). */
    var isLeftPanelEnabled = false
    /**
     * This flag and customValueForIsGrouped are read only by isSectionBasedAdapter; while the flag
     * is false the report's own grouping decides.
     */
    private var isOverrideGrouping = false
    private var customValueForIsGrouped = false
    /**
     * Both swipe flags are handed to each holder when it is created, so a change reaches only
     * holders created after it.
     */
    private var isLeftSwipeMenuAllowed = true
    private var isRightSwipeMenuAllowed = true
    /**
     * Asked first on every long press; when it returns true, the record's own long press action is
     * skipped.
     */
    private var itemLongClickListener: AdapterItemLongClickListener? = null

    /**
     * Told after a selection toggles or a tap runs an action, and told when the 1000 record limit
     * blocks a selection.
     */
    var adapterItemListener: AdapterItemListener? = null
    var isBulkActionMode = false
        private set
    /**
     * The action whose eligibility decides which records can be selected; binding in bulk mode
     * reads it with !!, so bulk mode has to be turned on with a non-null action.
     */
    var currentBulkAction: ZCAction? = null
        private set
    /**
     * Must equal the number of records with isSelected set; every path that changes the flags
     * recounts or adjusts it.
     */
    var selectedRecordsCount = 0
        private set
    /**
     * When true, binding animates the checkbox column in on entering bulk mode and out on leaving
     * it; it is never reset here.
     */
    var runAnimationForBulkSelection = false

    init {
        // A null group list falls back to the report's groups here, whereas setRecords leaves the
        // groups empty on null.
        records?.let { zcRecords.addAll(it) }
        (groups ?: report.groups).let { zcGroups.addAll(it) }
    }

    interface AdapterItemListener {
        fun onItemClicked()
        fun onMaximumNoOfRecordsSelected()
    }

    interface AdapterItemLongClickListener {
        /** Returns true when the long press is taken (a kanban record starts being dragged). */
        fun onItemLongClicked(itemView: View): Boolean
    }

    /**
     * Both inputs are copied before the fields are cleared, so the new content never depends on
     * what the fields held before. The count is taken from zcRecords only. Nothing here refreshes
     * the rows.
     */
    fun setRecords(groups: List<ZCGroup>?, records: List<ZCRecord>?) {
        val newGroups = groups?.let { ArrayList(it) }
        val newRecords = records?.let { ArrayList(it) }
        zcGroups.clear()
        zcRecords.clear()
        newGroups?.let { zcGroups.addAll(it) }
        newRecords?.let { zcRecords.addAll(it) }
        selectedRecordsCount = zcRecords.count { it.isSelected }
    }

    /** Shows the records as one list even when the report is grouped. */
    fun setOverrideGrouping(isOverrideGrouping: Boolean) {
        this.isOverrideGrouping = isOverrideGrouping
    }

    /** With setOverrideGrouping, whether the records still show under their group headers. */
    fun setCustomValueForIsGrouped(isGrouped: Boolean) {
        customValueForIsGrouped = isGrouped
    }

    fun setAdapterItemLongClickListener(listener: AdapterItemLongClickListener?) {
        itemLongClickListener = listener
    }

    fun setLeftSwipeMenuAllowed(isAllowed: Boolean) {
        isLeftSwipeMenuAllowed = isAllowed
    }

    fun setRightSwipeMenuAllowed(isAllowed: Boolean) {
        isRightSwipeMenuAllowed = isAllowed
    }

    override fun isSectionBasedAdapter(): Boolean {
        // The list is grouped only when the grouping source says so and there is at least one
        // group. For example, an override with custom value false gives a flat list for a grouped
        // report, and a grouped report with no groups is also shown flat.
        return (if (isOverrideGrouping) customValueForIsGrouped else report.isGrouped) && zcGroups.isNotEmpty()
    }

    override fun getShouldPinHeader(): Boolean {
        return true
    }

    override fun getSectionCount(): Int {
        return zcGroups.size
    }

    override fun getItemCountForSection(sectionNumber: Int): Int {
        // Section -1 stands for the flat list. With 3 groups, section 2 counts the records of the
        // third group.
        return if (sectionNumber == -1) zcRecords.size else zcGroups[sectionNumber].groupRecords.size
    }

    private fun getRecord(sectionNumber: Int, position: Int): ZCRecord {
        // Uses the same indexing as getItemCountForSection, so the flat list reads zcRecords and a
        // section reads its group's records.
        return if (sectionNumber == -1) zcRecords[position] else zcGroups[sectionNumber].groupRecords[position]
    }

    override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.group_by_title_layout, parent, false)
        return GroupHeaderViewHolder(view)
    }

    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionNumber: Int) {
        (holder as GroupHeaderViewHolder).titleView.text = ZCViewUtil.getTitle(report, zcGroups, sectionNumber, activity, false)
    }

    /**
     * Builds a card holding a horizontal row laid out as a 48dp checkbox column, the content view
     * taking the rest, and a 40dp menu button. The content view holds the hidden left panel and
     * the builder's record view. Card reports (isPadding) add a border, a 28dp tick corner and
     * margins; other reports get a 1 pixel divider instead.
     */
    override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val isPadding = report.isPadding
        val swipeMenuLayout = SwipeMenuLayout(activity)
        swipeMenuLayout.id = R.id.swipemenu_parent
        swipeMenuLayout.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        swipeMenuLayout.cardElevation = 0f
        swipeMenuLayout.maxCardElevation = 0f
        swipeMenuLayout.radius = 0f
        swipeMenuLayout.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.recordlisting_item_background_color))

        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        swipeMenuLayout.addView(row, SwipeMenuLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The swipe permissions are fixed at this moment for the holder's whole life.
        val holder = RecordListAdapterViewHolder(swipeMenuLayout, swipeMenuLayout, isPadding, isLeftSwipeMenuAllowed, isRightSwipeMenuAllowed)
        holder.swipeMenuLayout = swipeMenuLayout
        holder.topContainerLayout = row

        val checkBoxContainer = FrameLayout(activity)
        val checkBox = CheckBox(activity)
        // The checkbox takes no clicks of its own, so a tap on it reaches the row and is handled
        // by onRecordClicked.
        checkBox.isClickable = false
        checkBoxContainer.addView(checkBox, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        checkBoxContainer.visibility = View.GONE
        row.addView(checkBoxContainer, LinearLayout.LayoutParams(ZCBaseUtil.dp2px(48, activity), ViewGroup.LayoutParams.WRAP_CONTENT))
        holder.bulkSelectionCheckbox = checkBox
        holder.bulkSelectionCheckboxContainer = checkBoxContainer

        val contentView = RecordListingItemView(activity, null)
        // Zero width with weight 1 gives the content view all the width left over by the checkbox
        // and menu columns.
        row.addView(contentView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        holder.itemContentView = contentView

        val leftPanel = LinearLayout(activity)
        leftPanel.id = R.id.leftpanel_layout
        leftPanel.orientation = LinearLayout.VERTICAL
        leftPanel.gravity = Gravity.CENTER
        leftPanel.setPadding(ZCBaseUtil.dp2px(12, activity), 0, ZCBaseUtil.dp2px(4, activity), 0)
        holder.leftPanelPrimaryTextView = ZCCustomTextView(activity, null)
        holder.leftPanelSecondaryTextView = ZCCustomTextView(activity, null)
        holder.leftPanelSecondaryTextView.setTextColor(Color.GRAY)
        leftPanel.addView(holder.leftPanelPrimaryTextView)
        leftPanel.addView(holder.leftPanelSecondaryTextView)
        // Stays hidden unless isLeftPanelEnabled is set when the row is bound.
        leftPanel.visibility = View.GONE
        contentView.addView(leftPanel, android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        holder.leftPanelLinearLayout = leftPanel

        val itemView = layoutBuilder.getRecordItemLayout()
        contentView.addView(itemView, contentView.getRecordItemViewParams())
        holder.builderGeneratedView = itemView

        if (isPadding) {
            contentView.setBorderEnabled(true)
            contentView.borderColor = ContextCompat.getColor(activity, R.color.cardview_bulkselection_color)
            contentView.borderCornerRadius = ZCBaseUtil.dp2px(4, activity)
            val cardContainer = FrameLayout(activity)
            // mutate gives this holder its own drawable state, so changes to this background do
            // not spread to other rows using the same resource.
            cardContainer.background = ContextCompat.getDrawable(activity, R.drawable.bulk_selection_triangle_bg)?.mutate()
            val tick = ZCCustomTextView(activity, null)
            tick.text = activity.getString(R.string.icon_done)
            tick.setTextColor(Color.WHITE)
            tick.visibility = View.GONE
            cardContainer.addView(tick, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            cardContainer.visibility = View.GONE
            val size = ZCBaseUtil.dp2px(28, activity)
            contentView.addView(cardContainer, android.widget.RelativeLayout.LayoutParams(size, size).apply {
                addRule(android.widget.RelativeLayout.ALIGN_PARENT_END)
            })
            holder.cardLayoutBulkScreenCheckBoxContainer = cardContainer
            holder.cardLayoutBulkScreenCheckBoxView = tick
            val margin = ZCBaseUtil.dp2px(8, activity)
            (swipeMenuLayout.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin, margin / 2, margin, margin / 2)
        }

        val menuLayout = FrameLayout(activity)
        val menuIcon = ZCCustomTextView(activity, null)
        menuIcon.text = activity.getString(R.string.icon_more)
        menuIcon.gravity = Gravity.CENTER
        menuLayout.addView(menuIcon, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        row.addView(menuLayout, LinearLayout.LayoutParams(ZCBaseUtil.dp2px(40, activity), ViewGroup.LayoutParams.MATCH_PARENT))
        holder.singleRecordMenuRelLayout = menuLayout

        if (!isPadding) {
            val divider = View(activity)
            divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.report_divider))
            // A 1 pixel line pinned to the card's bottom edge, used only by rows that are not
            // cards.
            val dividerParams = SwipeMenuLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            dividerParams.gravity = Gravity.BOTTOM
            swipeMenuLayout.addView(divider, dividerParams)
            holder.divider = divider
        }

        // Left and right menu clicks are handled the same way.
        swipeMenuLayout.onItemClickListener = object : SwipeMenuLayout.OnSwipeMenuItemClickListener {
            override fun onLeftMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {
                onSwipeMenuItemClick(holder, menuItem)
            }

            override fun onRightMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {
                onSwipeMenuItemClick(holder, menuItem)
            }
        }
        return holder
    }

    /**
     * Holders are reused, so the record is read from the tag written at bind time rather than
     * captured here. Clicks with no ZCAction data or no tag are ignored. The menu is closed before
     * the action runs.
     */
    private fun onSwipeMenuItemClick(holder: RecordListAdapterViewHolder, menuItem: SwipeMenuItem<*>) {
        val action = menuItem.data as? ZCAction ?: return
        val record = holder.itemView.getTag(R.id.holder_id) as? ZCRecord ?: return
        smoothCloseSwipeMenu()
        actionHandler.executeAction(action, record)
    }

    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionNumber: Int, position: Int) {
        holder as RecordListAdapterViewHolder
        val record = getRecord(sectionNumber, position)
        // The tag must be set on every bind; swipe menu clicks depend on it.
        holder.itemView.setTag(R.id.holder_id, record)
        holder.setZCRecord(record)
        layoutBuilder.setRecordValuesForViews(holder.builderGeneratedView!!, record, null, report)

        if (isLeftPanelEnabled) {
            bindLeftPanel(holder, record)
        }

        val container = holder.bulkSelectionCheckboxContainer
        if (isBulkActionMode) {
            // Records the bulk action cannot run on are shown at half opacity and cannot be
            // selected (see onRecordClicked).
            val canSelect = actionHandler.canExecuteActionForRecord(currentBulkAction!!, record)
            holder.itemView.alpha = if (canSelect) 1f else 0.5f
            // Flat rows show the checkbox column, while cards show the tick corner instead. The
            // per-record menu is hidden throughout bulk mode.
            if (!report.isPadding) {
                container?.visibility = View.VISIBLE
                if (runAnimationForBulkSelection && container != null) {
                    ZCViewUtil.runAnimationForRecordListBulkSelection(activity, container, false)
                }
            } else {
                holder.cardLayoutBulkScreenCheckBoxContainer?.visibility = View.VISIBLE
            }
            holder.singleRecordMenuRelLayout?.visibility = View.GONE
        } else {
            holder.itemView.alpha = 1f
            // The close animation runs only when the column is still visible; otherwise the column
            // is simply hidden.
            if (runAnimationForBulkSelection && container != null && container.visibility == View.VISIBLE) {
                ZCViewUtil.runCloseAnimationForRecordListBulkSelection(activity, container, false)
            } else {
                container?.visibility = View.GONE
            }
            holder.cardLayoutBulkScreenCheckBoxContainer?.visibility = View.GONE
            val menuAction = record.recordMenuAction
            val menuLayout = holder.singleRecordMenuRelLayout
            // The menu button appears only when the record's menu has at least one action.
            if (menuAction == null || menuAction.actions.isEmpty()) {
                menuLayout?.visibility = View.GONE
            } else {
                menuLayout?.visibility = View.VISIBLE
                menuLayout?.setOnClickListener {
                    ZCReportUIUtil.setMoreActionsDialog(activity, report, actionHandler, menuAction, record, 0)
                }
            }
        }
        // Outside bulk mode the row is always drawn unselected, even if a record's flag is still
        // set.
        holder.setSelection(isBulkActionMode && record.isSelected, ZCBaseUtil.getThemeColor(activity))

        holder.itemView.setOnClickListener {
            val recyclerView = recyclerView
            // Taps are ignored while the RecyclerView's layout is suppressed; with no RecyclerView
            // attached, taps go through.
            if (recyclerView == null || !recyclerView.isLayoutSuppressed) {
                onRecordClicked(holder, record)
            }
        }
        // The listener gets the first chance. Bulk mode then swallows the press. Otherwise, one
        // action or SHOW_HEADER_OR_PERFORM_ACTION runs the first action, and several actions open
        // the action dialog. The press is always reported as handled.
        holder.itemView.setOnLongClickListener { view ->
            if (itemLongClickListener?.onItemLongClicked(view) == true) {
                return@setOnLongClickListener true
            }
            if (isBulkActionMode) {
                return@setOnLongClickListener true
            }
            val longPress = record.onLongPressRecordAction
            if (longPress != null && longPress.recordActionType != ZCRecordActionType.DO_NOTHING && longPress.actions.isNotEmpty()) {
                if (longPress.actions.size == 1 || longPress.recordActionType == ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION) {
                    actionHandler.executeAction(longPress.actions[0], record)
                } else {
                    ZCReportUIUtil.setMoreActionsDialog(activity, report, actionHandler, longPress, record, 0)
                }
            }
            true
        }
    }

    /**
     * Reused holders are cleared to empty texts when the record has no start time. Times use the
     * device's 12 or 24 hour time format, and the end time is shown only when present.
     */
    private fun bindLeftPanel(holder: RecordListAdapterViewHolder, record: ZCRecord) {
        holder.leftPanelLinearLayout.visibility = View.VISIBLE
        val start = record.startTime
        if (start == null) {
            holder.leftPanelPrimaryTextView.text = ""
            holder.leftPanelSecondaryTextView.text = ""
            return
        }
        // Resets the text style on every bind, since holders are reused.
        holder.leftPanelPrimaryTextView.setTextStyle(ZCCustomTextStyle.NORMAL)
        holder.leftPanelPrimaryTextView.text = android.text.format.DateFormat.getTimeFormat(activity).format(start)
        val end = record.endTime
        holder.leftPanelSecondaryTextView.text = if (end != null) android.text.format.DateFormat.getTimeFormat(activity).format(end) else ""
    }

    /**
     * In bulk mode, deselecting is always allowed, but selecting needs fewer than 1000 selected.
     * At 1000, tapping a selected record drops the count to 999, while tapping an unselected one
     * only reports the limit. Outside bulk mode, the listener is told only when an action runs or
     * the dialog opens.
     */
    private fun onRecordClicked(holder: RecordListAdapterViewHolder, record: ZCRecord) {
        if (isBulkActionMode) {
            val action = currentBulkAction ?: return
            if (!actionHandler.canExecuteActionForRecord(action, record)) {
                return
            }
            if (record.isSelected || selectedRecordsCount < MAX_SELECTION) {
                record.isSelected = !record.isSelected
                selectedRecordsCount += if (record.isSelected) 1 else -1
                holder.setSelection(record.isSelected, ZCBaseUtil.getThemeColor(activity))
                adapterItemListener?.onItemClicked()
            } else {
                adapterItemListener?.onMaximumNoOfRecordsSelected()
            }
            return
        }
        val onTap = record.onTapRecordAction
        if (onTap == null || onTap.recordActionType == ZCRecordActionType.DO_NOTHING || onTap.actions.isEmpty()) {
            return
        }
        if (onTap.recordActionType == ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION || onTap.actions.size == 1) {
            actionHandler.executeAction(onTap.actions[0], record)
        } else {
            ZCReportUIUtil.setMoreActionsDialog(activity, report, actionHandler, onTap, record, 0)
        }
        adapterItemListener?.onItemClicked()
    }

    /**
     * Turning the mode on keeps any existing selection; turning it off clears every flag and the
     * count. Rows are not rebound here.
     */
    fun setBulkActionMode(isBulkActionMode: Boolean, action: ZCAction? = null) {
        this.isBulkActionMode = isBulkActionMode
        if (isBulkActionMode) {
            currentBulkAction = action
        } else {
            currentBulkAction = null
            toggleSelectionForAllRecords(false)
        }
    }

    private fun getAllRecords(): List<ZCRecord> {
        // Grouped records are returned in section order, matching the order they are shown in.
        return if (isSectionBasedAdapter()) zcGroups.flatMap { it.groupRecords } else zcRecords
    }

    /** The records selected in bulk action mode, in the order shown. */
    val selectedRecords: List<ZCRecord>
        get() = getAllRecords().filter { it.isSelected }

    /** Selects every record the current action can run on (up to 1000), or clears the selection. */
    fun toggleSelectionForAllRecords(selectAll: Boolean) {
        // Every record is visited, and anything not selected this time is cleared. For example,
        // with 1200 eligible records the first 1000 are selected, the other 200 are cleared, and
        // the listener is told once. Passing false clears all.
        selectedRecordsCount = 0
        var isLimitReached = false
        for (record in getAllRecords()) {
            val canSelect = selectAll && currentBulkAction != null && actionHandler.canExecuteActionForRecord(currentBulkAction!!, record)
            if (canSelect && selectedRecordsCount < MAX_SELECTION) {
                record.isSelected = true
                selectedRecordsCount++
            } else {
                if (canSelect) isLimitReached = true
                record.isSelected = false
            }
        }
        if (isLimitReached) {
            adapterItemListener?.onMaximumNoOfRecordsSelected()
        }
    }

    fun isAllRecordsSelected(): Boolean {
        val action = currentBulkAction ?: return false
        val selectable = getAllRecords().count { actionHandler.canExecuteActionForRecord(action, it) }
        // Also true when the 1000 record cap is reached. For example, with 1500 eligible and 1000
        // selected this returns true; with nothing selected it is always false.
        return selectedRecordsCount > 0 && (selectedRecordsCount == selectable || selectedRecordsCount == MAX_SELECTION)
    }

    class GroupHeaderViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val titleView: ZCCustomTextView = itemView.findViewById(R.id.groupby_header_title)
    }

    companion object {
        private const val MAX_SELECTION = 1000
    }
}

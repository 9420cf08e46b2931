/*
 * Shows a list of report columns in two sections, the columns already arranged and, after a header
 * row, the columns that can still be chosen. Both sections are read from one two-element list:
 * index 0 holds the arranged columns and index 1 the remaining ones. Positions map onto that list
 * through arrangedColumnsListSize, which marks where the header sits. User actions (clicks, drag
 * start, moves and delete taps) are passed to an OnItemTouchListener, while the adapter only
 * renders the data it is given. New data comes in through toggleChecked or setChangedData.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.ItemTouchHelperCallback
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

/**
 * The constructor reads index 0 of sortListValueList at once, and getItemCount reads index 1, so
 * the list must hold at least two entries.
 */
class GroupSortAdapter(
    private val mActivity: ZCBaseActivity,
    listType: Int,
    private val supportColumnsList: List<ZCColumn>,
    private var sortListValueList: MutableList<List<ZCColumn>>,
) :
    AbstractBaseAdapter<CustomBaseViewHolderWithoutSwipe>(),
    ItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Holders take this listener again on each bind, so setting it later only reaches rows that
     * are bound after that.
     */
    var onItemTouchListener:OnItemTouchListener? = null
    private val layoutInflater: LayoutInflater = LayoutInflater.from(mActivity)

    /**
     * Cached size of the arranged section, which is also the header's position. toggleChecked and
     * setChangedData recompute it whenever the lists are replaced.
     */
    private var arrangedColumnsListSize = sortListValueList.get(0).size


    // The header row (type 1) sits right after the arranged columns; all other rows are items (type 2).
    override fun getItemViewType(position: Int): Int {
        return if (arrangedColumnsListSize == position) {
            1
        } else {
            2
        }
    }

    /**
     * With no remaining columns, only the arranged rows are counted, so no position reaches the
     * header index and no header is shown. Otherwise the count is every supported column plus one
     * header row. For example, with 5 supported columns the count is 6.
     */
    override fun getItemCount(): Int {
        return if (sortListValueList.get(1).isEmpty()) {
            sortListValueList.get(0).size
        } else {
            supportColumnsList.size + 1
        }
    }

    /**
     * Positions after the header are shifted back by the arranged count plus one for the header.
     * For example, with 2 arranged columns, position 3 maps to index 0 of the remaining list. The
     * header position itself must not be passed in.
     */
    fun getItem(position: Int): ZCColumn {
        return if (position < arrangedColumnsListSize) {
            sortListValueList.get(0).get(position)
        } else {
            sortListValueList.get(1).get(position - arrangedColumnsListSize - 1)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomBaseViewHolderWithoutSwipe {
        return if (viewType == 1) {
            val textView = ZCCustomTextView(mActivity, null)
            textView.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    R.color.multi_search_header_text_color
                )
            )
            HeaderViewHolder(textView)
        } else {
            // Every non-header row inflates the same card layout. Its delete icon text, color and
            // secondary text size are set once here rather than on each bind.
            val view = layoutInflater.inflate(R.layout.tablet_actions_listing_layout, parent, false) as CardView
            // On Lollipop and later, the selector drawable is set as the card's foreground to give
            // touch feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val selectObj: Drawable? =
                    ZCViewUtil.getSelectorDrawableForRecordListing(
                            null
                        )
                view.foreground = selectObj
            }
            val viewHolder = ItemViewHolder(view)
            viewHolder.secondaryTextView.textSize = 14f
            viewHolder.actionIcon.text = mActivity.resources.getString(R.string.icon_delete)
            viewHolder.actionIcon.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
            viewHolder
        }

    }

    override fun onBindViewHolder(holder: CustomBaseViewHolderWithoutSwipe, position: Int) {
        if (holder is HeaderViewHolder) {
            (holder.itemView as TextView).text =
                mActivity.getString(R.string.multisearch_label_chooseafield)
            // The header gets a larger top padding when arranged rows sit above it, and no top
            // padding when it is the first row.
            if (arrangedColumnsListSize > 0) {
                holder.itemView.setPadding(
                    ZCBaseUtil.dp2px(20, mActivity),
                    ZCBaseUtil.dp2px(15, mActivity),
                    ZCBaseUtil.dp2px(20, mActivity),
                    ZCBaseUtil.dp2px(4, mActivity)
                )
            } else {
                holder.itemView.setPadding(
                    ZCBaseUtil.dp2px(20, mActivity),
                    ZCBaseUtil.dp2px(0, mActivity),
                    ZCBaseUtil.dp2px(20, mActivity),
                    ZCBaseUtil.dp2px(10, mActivity)
                )
            }
        } else if (holder is ItemViewHolder) {
            // The header's position tells the holder where the arranged section ends, and
            // canDropOver uses it.
            holder.sectionPosition = arrangedColumnsListSize
            holder.onItemTouchListener = onItemTouchListener
            val childColumn= getItem(position)
            holder.primaryTextview.text = childColumn.displayName
            val params = holder.itemView.layoutParams as RecyclerView.LayoutParams

            // The first row gets no top margin. Its bottom margin is 3dp when it is the only
            // arranged column and 6dp otherwise. Every other row gets half of 12dp above and
            // below.
            if (position == 0 && arrangedColumnsListSize == 1) {
                params.topMargin = ZCBaseUtil.dp2px(0, mActivity)
                params.bottomMargin = ZCBaseUtil.dp2px(3, mActivity)
            } else if (position == 0 && arrangedColumnsListSize >= 1) {
                params.topMargin = ZCBaseUtil.dp2px(0, mActivity)
                params.bottomMargin = ZCBaseUtil.dp2px(6, mActivity)
            } else {
                val margin= ZCBaseUtil.dp2px(12, mActivity) / 2
                params.topMargin = margin
                params.bottomMargin = margin
            }


            // A single arranged column cannot be reordered, so only its delete icon shows and the
            // text gets symmetric padding. With more columns, arranged rows show both drag and
            // delete icons, and the text starts flush left next to the drag handle.
            if (arrangedColumnsListSize == 1) {
                holder.actionIconContainer.visibility = View.VISIBLE
                holder.dragIconContainer.visibility = View.GONE
                holder.textContainer.setPadding(
                    ZCBaseUtil.dp2px(15, mActivity),
                    ZCBaseUtil.dp2px(4, mActivity),
                    ZCBaseUtil.dp2px(15, mActivity),
                    ZCBaseUtil.dp2px(4, mActivity)
                )
            } else {
                if (position < arrangedColumnsListSize) {
                    holder.actionIconContainer.visibility = View.VISIBLE
                    holder.dragIconContainer.visibility = View.VISIBLE
                }
                holder.textContainer.setPadding(
                    ZCBaseUtil.dp2px(0, mActivity),
                    ZCBaseUtil.dp2px(4, mActivity),
                    ZCBaseUtil.dp2px(15, mActivity),
                    ZCBaseUtil.dp2px(4, mActivity)
                )
            }

            // This runs after the visibility setup above, so a sortValue other than 1 or 2
            // overrides it. Such a row hides the sort label and both icons, and gets taller
            // padding.
            when (childColumn.sortValue) {
                1 -> {
                    holder.secondaryTextView.text = mActivity.resources.getString(R.string.recordlisting_label_ascending)
                    holder.secondaryTextView.visibility = View.VISIBLE
                }
                2 -> {
                    holder.secondaryTextView.text =
                        mActivity.resources.getString(R.string.recordlisting_label_descending)
                    holder.secondaryTextView.visibility = View.VISIBLE
                }
                else -> {
                    holder.secondaryTextView.visibility = View.GONE
                    holder.dragIconContainer.visibility = View.GONE
                    holder.actionIconContainer.visibility = View.GONE
                    holder.textContainer.setPadding(
                        ZCBaseUtil.dp2px(15, mActivity),
                        ZCBaseUtil.dp2px(11, mActivity),
                        ZCBaseUtil.dp2px(15, mActivity),
                        ZCBaseUtil.dp2px(11, mActivity)
                    )
                }
            }

            // The listener receives the position captured at bind time, not the holder's current
            // adapter position.
            holder.actionIconContainer.setOnClickListener {
                onItemTouchListener?.onDeleteIconClick(childColumn, position)
            }

        }
    }

    /**
     * The adapter does not reorder its own lists or notify a move. It only forwards the indices
     * and reports the move as accepted.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        onItemTouchListener?.onItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * A full refresh once dragging ends redraws every row. This brings margins, icons and the
     * header position back in line with the data.
     */
    override fun onItemTouchFinished() {
        notifyDataSetChanged()
    }


    interface OnItemTouchListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemClick(position: Int, v: View?)
        fun onDeleteIconClick(column: ZCColumn, position: Int)
        fun onStartDrag(vh: RecyclerView.ViewHolder?)
    }

    /**
     * Tapping the row reports the current adapter position. Pressing the drag container starts a
     * drag through the listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    class ItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView),
        View.OnClickListener, ItemTouchHelperCallback.ItemTouchHelperViewHolder {
        override fun onItemSelected() {
        }
        var onItemTouchListener: OnItemTouchListener? = null
        val primaryTextview: ZCCustomTextView
        val secondaryTextView: ZCCustomTextView
        val dragIconContainer: FrameLayout
        val textContainer: LinearLayout
        val actionIconContainer: FrameLayout
        val actionIcon: ZCCustomTextView

        init {
            primaryTextview = itemView.findViewById(R.id.primaryTextView)
            secondaryTextView = itemView.findViewById(R.id.secondayTextView)
            dragIconContainer = itemView.findViewById(R.id.drag_icon_container)
            val dragIcon: ZCCustomTextView = itemView.findViewById(R.id.action_drag_icon)
            textContainer = itemView.findViewById(R.id.text_container)
            actionIconContainer = itemView.findViewById(R.id.action_icon_container)
            actionIcon = itemView.findViewById(R.id.action_icon)
            itemView.setOnClickListener(this)
            // The touch handler returns true for every event, so the drag container consumes all
            // touches itself, and only ACTION_DOWN starts a drag.
            itemView.findViewById<FrameLayout>(R.id.drag_icon_container)
                .setOnTouchListener { v, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        onItemTouchListener?.onStartDrag(this)
                    }
                    true
                }

        }

        override fun onClick(v: View) {
            onItemTouchListener?.onItemClick(adapterPosition, v)
        }

        /**
         * Stays -1 until the first bind, and while it is -1 canDropOver is false.
         */
        var sectionPosition = -1
        /**
         * A drop is allowed only on rows above the header, which keeps reordering inside the
         * arranged section.
         */
        override fun canDropOver(): Boolean {
            return adapterPosition < sectionPosition
        }
    }


    private class HeaderViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe (itemView) {
        init {
            // The cast fails with ClassCastException if the view is not a ZCCustomTextView.
            // onCreateViewHolder always passes one.
            itemView as ZCCustomTextView
        }
    }

    /**
     * Replaces the whole list reference and recomputes the header position before redrawing
     * everything.
     */
    fun toggleChecked(sortListValueList: MutableList<List<ZCColumn>>) {
        this.sortListValueList = sortListValueList
        this.arrangedColumnsListSize = sortListValueList.get(0).size
        notifyDataSetChanged()
    }

    /**
     * Writes into the existing list object, which was passed in from outside, instead of replacing
     * it. No notify is issued, so the rows change only on a later refresh such as
     * onItemTouchFinished or toggleChecked.
     */
    fun setChangedData(sortedList: List<ZCColumn>, unsortedList: List<ZCColumn>) {
        this.sortListValueList[0] = sortedList
        this.sortListValueList[1] = unsortedList
        this.arrangedColumnsListSize = sortListValueList.get(0).size
    }

}

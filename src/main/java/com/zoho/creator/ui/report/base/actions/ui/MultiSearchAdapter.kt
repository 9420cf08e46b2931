/*
 * Shows search columns in a RecyclerView in three parts: first the columns that already carry a
 * condition (on the column or on its subfields), then a single "choose a field" header, then the
 * rest. setZcColumns sorts the columns and counts the conditioned ones that lead the list. That
 * count and headerCount drive the mapping between adapter positions and column indices used by
 * getItemViewType, onBindViewHolder, getItem and getAdapterPositionForZCColumn. Each item row
 * shows the column name and either its condition text or a list of subfield conditions, with a
 * delete control whose clicks report the column index. Click listeners are handed to view holders
 * when they are created, so a listener set later only reaches holders created after that.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.content.Context
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.CustomTypefaceSpan
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil

/**
 * Adapter positions run as follows: conditioned columns take positions 0 until
 * searchConditionCount, the header takes position searchConditionCount when it is present, and the
 * remaining columns follow, shifted by one. For columns B and D with conditions and A and C
 * without, the positions are B=0, D=1, header=2, A=3 and C=4.
 */
class MultiSearchAdapter(
        private val context: Context, zcColumns: MutableList<ZCColumn>,
        conditionCount: Int, private val isSubfieldSearch: Boolean
) : AbstractBaseAdapter<CustomBaseViewHolderWithoutSwipe>() {
    /**
     * Number of leading columns in zcColumns that have a condition on themselves or on their
     * subfields. This is also the adapter position of the header.
     */
    private var searchConditionCount: Int = 0
    /**
     * The adapter's own copy of the columns in display order; setZcColumns replaces its contents,
     * but the list object itself never changes.
     */
    private val zcColumns: MutableList<ZCColumn> = mutableListOf()
    /**
     * Header text padding in pixels, as left, top, right, bottom; index 1 is swapped for 18dp when
     * the header sits at position 0.
     */
    private val padding = IntArray(4)
    private var subfieldSpan: CustomTypefaceSpan? = null
    private var onCheckBoxClickListener: OnCheckBoxClickListener? = null

    interface OnCheckBoxClickListener {
        fun onCheckboxClick(v: View, checkBox: CheckBox?, position: Int)
    }

    private var onMultiSearchItemClickListener: OnMultiSearchItemClickListener? = null
    private var layoutInflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // Also sorts the list passed to the constructor in place, because setZcColumns reorders
        // the caller's list before copying it.
        setZcColumns(zcColumns)
        padding[0] = ZCBaseUtil.dp2px(20, context)
        padding[1] = ZCBaseUtil.dp2px(8, context)
        padding[2] = ZCBaseUtil.dp2px(15, context)
        padding[3] = ZCBaseUtil.dp2px(8, context)
        ZCBaseUtil.dp2px(15, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomBaseViewHolderWithoutSwipe {
        return when (viewType) {
            // View type 0 is the header that getItemViewType returns at position
            // searchConditionCount; it is a bare text view built in code rather than inflated.
            0 -> {
                val itemView = getSectionHeaderView()
                return MultiSearchHeaderViewHolder(itemView)
            }
            1 -> {
                val multisearchLayout: View = layoutInflater.inflate(R.layout.multisearch_singleitem_layout, parent, false)

                val defaultTextColor: Int = ZCBaseUtilKt.getThemeTextColor(context)
                val multiSearchItemViewHolder = MultiSearchItemViewHolder(multisearchLayout, defaultTextColor)

                // Adds the record-listing selector as a foreground, but only when the inflated
                // root is a FrameLayout and the version flag allows it.
                if (multiSearchItemViewHolder.itemView is FrameLayout && ZCViewUtil.IS_ABOVE_LOLLIPOP) {
                    (multiSearchItemViewHolder.itemView as FrameLayout).foreground = ZCViewUtil.getSelectorDrawableForRecordListing(null)
                }

                // Reuses already spanned text instead of copying it
                multiSearchItemViewHolder.conditionValueTextView!!.setSpannableFactory(object : Spannable.Factory() {
                    override fun newSpannable(source: CharSequence): Spannable {
                        return source as? Spannable ?: super.newSpannable(source)
                    }
                })
                // The listeners are read now, so a holder keeps whichever listener was set when it
                // was created; a null item listener leaves the row with no click handler.
                multiSearchItemViewHolder.setOnclickListener(onMultiSearchItemClickListener)
                multiSearchItemViewHolder.setCheckBoxLayoutclickListener(onCheckBoxClickListener)

                return multiSearchItemViewHolder
            }
            else -> {
                // getItemViewType returns only 0 or 1, so any other type cannot come from it.
                throw IllegalStateException("Illegal state")
            }
        }
    }

    override fun onBindViewHolder(holder: CustomBaseViewHolderWithoutSwipe, position: Int) {
        if (holder is MultiSearchHeaderViewHolder) {
            if (isSubfieldSearch) {
                holder.sectionHeaderTextView!!.text = context.getString(
                        R.string.recordlisting_customsearch_compositefield_choosesubfield)
            } else {
                holder.sectionHeaderTextView!!.text = context
                        .getString(R.string.multisearch_label_chooseafield)
            }

            // Position 0 holds the header only when no column has a condition; in that case the
            // header gets 18dp of top padding instead of 8dp.
            if (position == 0) {
                holder.sectionHeaderTextView!!.setPadding(
                        padding[0],
                        ZCBaseUtil.dp2px(18, context), padding[2], padding[3])
            } else {
                holder.sectionHeaderTextView!!.setPadding(padding[0], padding[1], padding[2], padding[3])
            }
        } else if (holder is MultiSearchItemViewHolder) {
            val layoutParams = holder.itemView.layoutParams as (RecyclerView.LayoutParams)
            // The first row gets 20dp above and 10dp below, the last row 20dp below, and every
            // other row 10dp below; a single-row list takes only the first branch. Every branch
            // sets both margins, so a recycled view never keeps old values.
            if (position == 0) {
                layoutParams.topMargin = ZCBaseUtil.dp2px(20, context)
                layoutParams.bottomMargin = ZCBaseUtil.dp2px(10, context)
            } else if (position == itemCount - 1) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = ZCBaseUtil.dp2px(20, context)
            } else {
                layoutParams.bottomMargin = ZCBaseUtil.dp2px(10, context)
                layoutParams.topMargin = 0
            }
            // Converts the adapter position to a column index: rows after the header move back by
            // headerCount. With two conditioned columns, position 3 becomes index 2. Position
            // searchConditionCount is the header and never reaches this branch.
            var positionNeedToBeRemoved = position
            if (position > searchConditionCount) {
                positionNeedToBeRemoved -= headerCount
            }

            // Stored so that the delete control reports the column index, not the adapter
            // position.
            holder.itemPosition = positionNeedToBeRemoved

            val currentColumn = zcColumns[positionNeedToBeRemoved]
            holder.fieldNameTextView!!.text = currentColumn.displayName

            val subFieldsHasCondition = ZCViewUtil.isSubFieldsHasCondition(currentColumn)
            // With no condition on the column or on any subfield, the row shows only the field
            // name.
            if (currentColumn.condition == null && !subFieldsHasCondition) {
                holder.deleteIconContainer.visibility = View.GONE
                holder.conditionValueTextView!!.visibility = View.GONE
                holder.subfieldConditionListContainer!!.visibility = View.GONE
            } else {
                holder.deleteIconContainer.visibility = View.VISIBLE
                // A condition on the column itself takes precedence over subfield conditions; it
                // is shown as one line, and the delete control is centred vertically.
                if (currentColumn.condition != null) {
                    val conditionValueWithOperator = ZCViewUtil.getSearchValueWithOperator(context, currentColumn, false)
                    holder.conditionValueTextView!!.text = conditionValueWithOperator
                    setDeleteIconPosition(holder.deleteIconContainer, false)
                    holder.conditionValueTextView!!.visibility = View.VISIBLE
                    holder.subfieldConditionListContainer!!.visibility = View.GONE
                } else if (subFieldsHasCondition) {
                    // Fills the container with the subfield conditions and returns how many it
                    // added; when there is more than one, the delete control loses its vertical
                    // centring.
                    val conditionCount = ZCViewUtil.setSubfieldConditionsInLayout(context,
                            holder.subfieldConditionListContainer, currentColumn,
                            subfieldSpan)
                    setDeleteIconPosition(holder.deleteIconContainer, conditionCount > 1)
                    holder.subfieldConditionListContainer!!.visibility = View.VISIBLE
                    holder.conditionValueTextView!!.visibility = View.GONE
                } else {
                    holder.deleteIconContainer.visibility = View.GONE
                    holder.conditionValueTextView!!.visibility = View.GONE
                    holder.subfieldConditionListContainer!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Toggles CENTER_VERTICAL on the delete control; passing 0 to addRule clears the rule. Layout
     * params of any other type are left unchanged.
     */
    private fun setDeleteIconPosition(deleteIconContainer: View, isMultiple: Boolean) {
        val layoutParams = deleteIconContainer.layoutParams
        if (layoutParams is RelativeLayout.LayoutParams) {
            if (isMultiple) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0)
            } else {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
            }
        }
    }

    /**
     * The header adds one row unless every column has a condition; an empty list gives 0.
     */
    override fun getItemCount(): Int {
        return zcColumns.size + headerCount
    }

    override fun getItemViewType(position: Int): Int {
        // Only the header position returns 0. When every column has a condition,
        // searchConditionCount equals the item count, so no position matches and no header is
        // shown.
        if (position == searchConditionCount) {
            return 0
        }
        return 1
    }

    /**
     * Reorders the given list in place, moving columns with a condition to the front in their
     * original relative order, then copies it. A null list leaves the adapter empty and clears the
     * condition count.
     */
    fun setZcColumns(zcColumns: MutableList<ZCColumn>?) {
        this.zcColumns.clear()
        searchConditionCount = 0
        if (zcColumns == null) {
            return
        } else {
            searchConditionCount = 0
            val zcColumnCount = zcColumns.size
            // A stable in-place partition. A conditioned column at index is removed and reinserted
            // at searchConditionCount, which is never above index, so the elements after index
            // keep their places and each is still visited once. [A, B, C, D] with B and D
            // conditioned becomes [B, A, C, D] and then [B, D, A, C], with a count of 2.
            for (index in 0 until zcColumnCount) {
                val zcColumn = zcColumns[index]
                if (zcColumn.condition != null || ZCViewUtil.isSubFieldsHasCondition(zcColumn)) {
                    if (searchConditionCount != index) {
                        zcColumns.removeAt(index)
                        zcColumns.add(searchConditionCount, zcColumn)
                    }
                    searchConditionCount += 1
                }
            }
            // Copies the element references after sorting, so later additions or removals in the
            // caller's list do not reach the adapter.
            this.zcColumns.addAll(zcColumns)
        }
    }

    /**
     * Built in code with fixed padding of 20, 8, 15 and 8 dp; onBindViewHolder overwrites this
     * padding on every bind.
     */
    private fun getSectionHeaderView(): View {
        val sectionHeader = ZCCustomTextView(context, null)
        val textViewParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        sectionHeader.setPadding(ZCBaseUtil.dp2px(20, context),
                ZCBaseUtil.dp2px(8, context), ZCBaseUtil.dp2px(15, context), ZCBaseUtil.dp2px(8, context))

        sectionHeader.layoutParams = textViewParams
        sectionHeader.setTextColor(ContextCompat.getColor(context, R.color.multi_search_header_text_color))
        return sectionHeader
    }

    /**
     * position -> position of the view in recyclerview.
     * internally it converts the position to field position
     * and returns the fieldObj
     *
     * @param position position of the view in the recyclerview,
     * this should not be a sectionHeader
     *
     * @return returns the zcColumn
     */
    fun getItem(position: Int): ZCColumn? {
        // Uses the same mapping as onBindViewHolder. The header position is not rejected: it maps
        // to the first unconditioned column, so in the example, position 2 gives index 2.
        var adjustedPosition = position
        if (position > searchConditionCount) {
            adjustedPosition = position - headerCount
        }


        // Negative or out-of-range positions return null instead of throwing.
        if (adjustedPosition > -1 && adjustedPosition < zcColumns.size) {
            return zcColumns[adjustedPosition]
        }

        return null
    }


    /**
     * 1 when at least one column lacks a condition, so that a header row exists; otherwise 0.
     */
    private val headerCount: Int
        get() {
            return if (searchConditionCount == zcColumns.size) {
                0
            } else {
                1
            }
        }


    /**
     *
     * @param zcColumn zcColumn of the searchField
     * @return returns the adapter position of the field. Returns -1 if the field is not found.
     */
    fun getAdapterPositionForZCColumn(zcColumn: ZCColumn?): Int {
        // Compares with equals and returns the first match. Columns after the header are shifted
        // by headerCount, so in the example, A at index 2 is at adapter position 3. A null column
        // or no match gives -1.
        if (null != zcColumn) {
            for ((index, searchField) in zcColumns.withIndex()) {
                if (zcColumn == searchField) {
                    return if (index < searchConditionCount) {
                        index
                    } else {
                        index + headerCount
                    }
                }
            }
        }
        return -1
    }

    fun setOnItemClickListener(onItemClickListener: OnMultiSearchItemClickListener?) {
        onMultiSearchItemClickListener = onItemClickListener
    }


    fun setOnCheckBoxClickListener(onItemClickListener: OnCheckBoxClickListener?) {
        onCheckBoxClickListener = onItemClickListener
    }


    class MultiSearchItemViewHolder(itemView: View, textColor: Int) : CustomBaseViewHolderWithoutSwipe(itemView) {
        /**
         * Column index written on each bind; it stays -1 until the first bind.
         */
        var itemPosition: Int = -1
        val fieldNameTextView: ZCCustomTextView? = itemView.findViewById(R.id.fieldName_textview)
        val conditionValueTextView: ZCCustomTextView? = itemView.findViewById(R.id.search_condition_textview)
        val deleteIconContainer: FrameLayout = itemView.findViewById(R.id.delete_icon_container)
        val subfieldConditionListContainer: LinearLayout? = itemView
                .findViewById(R.id.subfields_condition_list_container)

        /**
         * Tints the delete icon with the text colour passed in when the holder is created.
         */
        init {
            val deleteIcon: ZCCustomTextView = deleteIconContainer
                    .findViewById(R.id.search_condition_delete_icon)
            deleteIcon.setTextColor(textColor)
        }

        fun setOnclickListener(onClickListener: OnMultiSearchItemClickListener?) {
            if (onClickListener == null) {
                return
            }

            // The callback receives only the clicked view; no position is passed.
            itemView.setOnClickListener { view ->
                onClickListener.onItemClick(view)
            }

        }

        fun setCheckBoxLayoutclickListener(onCheckBoxClickListener: OnCheckBoxClickListener?) {
            if (onCheckBoxClickListener == null) {
                // A null listener removes any earlier handler, whereas setOnclickListener returns
                // early and keeps the old one.
                deleteIconContainer.setOnClickListener(null)
            } else {
                deleteIconContainer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Reads itemPosition at click time, so it reports the column bound most
                        // recently; the checkbox argument is always null here.
                        onCheckBoxClickListener.onCheckboxClick(view, null, itemPosition)
                    }
                })
            }
        }
    }

    class MultiSearchHeaderViewHolder(itemView: View?) : CustomBaseViewHolderWithoutSwipe(itemView!!) {
        /**
         * The header item view is the ZCCustomTextView built by getSectionHeaderView, so the cast
         * holds for holders made in onCreateViewHolder.
         */
        val sectionHeaderTextView: ZCCustomTextView? = itemView as ZCCustomTextView?
    }

    fun interface OnMultiSearchItemClickListener {
        fun onItemClick(view: View)
    }
}

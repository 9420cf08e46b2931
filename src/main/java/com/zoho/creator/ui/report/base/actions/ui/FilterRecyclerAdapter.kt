/*
 * Shows report filters as collapsible rows, each holding a nested list of checkbox choices. Each
 * ZCFilter is wrapped in a ZCFilterWithUIState, which keeps the selection map, the selected count
 * and the scroll state, so these survive when rows are rebound. Every bound row gets a fresh
 * FilterChoicesAdapter over that same state object. Tapping a choice updates the shared map, marks
 * the view model's criteria as changed and calls back into the outer adapter to refresh the row's
 * count badge. At most one row is expanded at a time, tracked by both its position and its holder.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.report.ZCFilter
import com.zoho.creator.framework.model.components.report.ZCFilterValue
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.viewmodels.ReportActionViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FilterRecyclerAdapter(
    private val activity: Activity,
    private val viewModel: ReportActionViewModel,
    private val fragmentContainerHelper: ReportActionFragmentContainerHelper?,
    val zcFilters: List<ZCFilter>
) :
    RecyclerView.Adapter<FilterOuterViewHolder>() {
    private val layoutInflater = LayoutInflater.from(activity)
    /**
     * Holds one wrapper per filter, in the same order as zcFilters, so indexes here are the outer
     * adapter positions.
     */
    private val zcFiltersWithUIState = arrayListOf<ZCFilterWithUIState>()
    /**
     * Kept so that a tap on another row can collapse the open row directly, without a rebind; a
     * position of -1 means no row is expanded.
     */
    private var currentlyExpandedItem: FilterOuterViewHolder? = null
    private var currentlyExpandedItemPosition = -1
    private var themeColorWithAlpha = 0

    init {
        zcFilters.forEach {
            zcFiltersWithUIState.add(ZCFilterWithUIState(it))
        }
        val themeColor = ZCBaseUtil.getThemeColor(activity)
        // Alpha 26 of 255 is about ten percent opacity, so pure red (255, 0, 0) becomes a faint
        // red tint behind the light-theme count badge.
        themeColorWithAlpha =
            Color.argb(
                26,
                Color.red(themeColor),
                Color.green(themeColor),
                Color.blue(themeColor)
            )

        // A lone filter starts expanded because there is no other row to pick.
        if (zcFilters.size == 1) {
            currentlyExpandedItemPosition = 0
        }
    }

    /**
     * Collects every value marked true, filter by filter; filters with nothing checked add
     * nothing, so the result can be empty.
     */
    fun getCheckedItems(): List<ZCFilterValue> {
        val criteriaItems = mutableListOf<ZCFilterValue>()
        zcFiltersWithUIState.forEach { zcFilterWithUIState ->
            // Positions below the preselected count refer to preselected values not yet loaded,
            // the remaining positions index into the loaded values.
            zcFilterWithUIState.selectionMap.filter { it.value == true }.keys.forEach {
                // With 2 unloaded preselected values, key 1 reads preselectedValuesNotLoaded[1],
                // and key 5 reads values[5 - 2], which is values[3].
                if (it.toInt() < zcFilterWithUIState.data.preselectedValuesNotLoaded.size) {
                    criteriaItems.add(zcFilterWithUIState.data.preselectedValuesNotLoaded.get(it.toInt()))
                } else {
                    criteriaItems.add(zcFilterWithUIState.data.values.get(it.toInt() - zcFilterWithUIState.data.preselectedValuesNotLoaded.size))
                }
            }
        }
        return criteriaItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterOuterViewHolder {
        val itemView: View = layoutInflater.inflate(R.layout.filter_field_layout, parent, false)
        val filterOuterViewHolder = FilterOuterViewHolder(itemView)
        val innerContainer:View = itemView.findViewById(R.id.inner_containter_layout)
        // Styling is applied once per created holder, not per bind, because it does not depend on
        // the filter.
        innerContainer.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(activity,
            R.drawable.round_corner_4dp, R.color.twelve_percent_white)

        if(ZCTheme.isDarkThemeApplied){
            filterOuterViewHolder.selectedValuesTextView.setTextColor(Color.WHITE)
            filterOuterViewHolder.selectedValuesTextView.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(activity , R.color.thirteen_percent_white))
        }else{
            filterOuterViewHolder.selectedValuesTextView.backgroundTintList =
                ColorStateList.valueOf(themeColorWithAlpha)
        }
        return filterOuterViewHolder
    }

    override fun onBindViewHolder(holder: FilterOuterViewHolder, position: Int) {
        holder.fieldNameTextView.text = getFilterAt(position).filterName
        // A new inner adapter is made on every bind, so its loading flag starts false each time.
        // Selections persist because they live in the shared wrapper.
        holder.choicesRecyclerView.adapter =
            FilterChoicesAdapter(
                activity,
                layoutInflater,
                viewModel,
                fragmentContainerHelper,
                zcFiltersWithUIState[position],
                this,
                holder
            )

        // The threshold counts only loaded values. Lists longer than six are capped at 200 dp; at
        // density 2.0 that is 400 px, and the list scrolls inside the row.
        if (getFilterAt(position).values.size > 6) {
            val heightPx = (200 * activity.resources.displayMetrics.density).toInt()
            holder.choicesRecyclerView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )
        } else {
            holder.choicesRecyclerView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // A fresh layout manager restores the scroll offset saved for this filter, so a recycled
        // holder does not keep the offset of the filter it showed before.
        holder.choicesRecyclerView.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false).apply {
                onRestoreInstanceState(zcFiltersWithUIState[position].scrollState)
            }
        // Removing old listeners stops a recycled holder from writing scroll state into its former
        // filter's wrapper.
        holder.choicesRecyclerView.clearOnScrollListeners()
        holder.choicesRecyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // State is saved when a fling starts settling, using the holder's current position
                // to find the wrapper.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    zcFiltersWithUIState[holder.adapterPosition].scrollState =
                        holder.choicesRecyclerView.layoutManager?.onSaveInstanceState()
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // Visibility and arrow rotation are reset on every bind, because recycled holders may
        // carry the expanded look of another row.
        if (position == currentlyExpandedItemPosition) {
            holder.choicesRecyclerView.visibility = View.VISIBLE
            currentlyExpandedItem = holder
            holder.dropdownTextView.rotation = 180f
        } else {
            holder.choicesRecyclerView.visibility = View.GONE
            holder.dropdownTextView.rotation = 0f
        }

        holder.fieldTitleLayout.setOnClickListener {
            // Tapping the open row collapses it. Tapping any other row expands that row and closes
            // the previous one.
            if (holder.adapterPosition == currentlyExpandedItemPosition) {
                holder.choicesRecyclerView.visibility = View.GONE
                currentlyExpandedItemPosition = -1
                currentlyExpandedItem = null
                holder.dropdownTextView.rotation = 0f
            } else {
                holder.choicesRecyclerView.visibility = View.VISIBLE
                // The old holder is collapsed only if it still shows the expanded position; if it
                // was recycled for another row, that row's bind has already hidden it.
                if (currentlyExpandedItem != null &&
                    currentlyExpandedItem?.adapterPosition == currentlyExpandedItemPosition
                ) {
                    currentlyExpandedItem?.dropdownTextView?.rotation = 0f
                    currentlyExpandedItem?.choicesRecyclerView?.visibility = View.GONE
                }

                currentlyExpandedItemPosition = holder.adapterPosition
                currentlyExpandedItem = holder
                holder.dropdownTextView.rotation = 180f
            }
        }
        // A count of zero shows the dropdown arrow; any other count replaces the arrow with the
        // count.
        val selectedChoicesCount = zcFiltersWithUIState[position].selectedChoicesCount
        holder.selectedValuesTextView.text = "$selectedChoicesCount"
        if (selectedChoicesCount == 0) {
            holder.dropdownTextView.visibility = View.VISIBLE
            holder.selectedValuesTextView.visibility = View.GONE
        } else {
            holder.dropdownTextView.visibility = View.GONE
            holder.selectedValuesTextView.visibility = View.VISIBLE
        }
    }

    private fun getFilterAt(pos: Int): ZCFilter {
        return zcFiltersWithUIState[pos].data
    }

    /**
     * Called by the inner adapter after each toggle. It repeats the badge logic from the bind, so
     * the count updates without rebinding the row.
     */
    fun setSelectedCount(
        holder: FilterOuterViewHolder,
        zcFilterWithUIState: ZCFilterWithUIState
    ) {
        val selectedChoicesCount = zcFilterWithUIState.selectedChoicesCount
        holder.selectedValuesTextView.text = "$selectedChoicesCount"
        if (selectedChoicesCount == 0) {
            holder.dropdownTextView.visibility = View.VISIBLE
            holder.selectedValuesTextView.visibility = View.GONE
        } else {
            holder.dropdownTextView.visibility = View.GONE
            holder.selectedValuesTextView.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return zcFiltersWithUIState.size
    }

    class FilterChoicesAdapter(
        activity: Activity, private val layoutInflater: LayoutInflater,
        val viewModel: ReportActionViewModel,
        private val fragmentContainerHelper: ReportActionFragmentContainerHelper?,
        private val zcFilterWithUIState: ZCFilterWithUIState,
        private val parentAdapter: FilterRecyclerAdapter,
        private val parentViewHolder: FilterOuterViewHolder
    ) :
        RecyclerView.Adapter<FilterInnerViewHolder>() {

        /**
         * Blocks a second page request while one is in flight, since the last item can be bound
         * again before the first request returns.
         */
        private var isLoadingValues = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterInnerViewHolder {
            val itemView =
                layoutInflater.inflate(R.layout.filter_choiceselect_item, parent, false)
            val filterViewHolder = FilterInnerViewHolder(itemView)

            itemView.background = ZCBaseUtil.getRippleDrawable(itemView.background)

            return filterViewHolder
        }

        override fun onBindViewHolder(holder: FilterInnerViewHolder, position: Int) {

            val zcFilter = zcFilterWithUIState.data
            // Unloaded preselected values come first, then loaded values; with 3 preselected,
            // position 4 shows values[1].
            val filterValue = if (position < zcFilterWithUIState.data.preselectedValuesNotLoaded.size) zcFilter.preselectedValuesNotLoaded[position] else zcFilter.values[position - zcFilterWithUIState.data.preselectedValuesNotLoaded.size]

            holder.choiceNameCheckBox.text = filterValue.displayValue
            // Positions with no entry in the map show as unchecked.
            holder.choiceNameCheckBox.isChecked =
                zcFilterWithUIState.selectionMap.getOrElse(position) { false }

            holder.itemView.setOnClickListener {
                // The inverse of the checkbox state is stored first, then the box is flipped, so
                // the map and the box end up equal.
                zcFilterWithUIState.selectionMap[position] =
                    !holder.choiceNameCheckBox.isChecked
                holder.choiceNameCheckBox.isChecked =
                    !holder.choiceNameCheckBox.isChecked

                // Action 1 of the container's positive button is enabled after any choice changes.
                fragmentContainerHelper?.setPositiveButtonAction(
                    1,
                    true
                )
                viewModel.isCriteriaChanged = true
                parentAdapter.setSelectedCount(parentViewHolder, zcFilterWithUIState)
            }

            // Reaching the last item of a filter that is not saturated loads the next page of values.
            if (position == itemCount - 1 && !zcFilter.isSaturated && !isLoadingValues) {
                isLoadingValues = true

                // Runs on the main dispatcher, so the notify and the flag reset happen on the UI
                // thread.
                CoroutineScope(Dispatchers.Main).launch {
                    val moreValues = viewModel.loadMoreLookupFilterValues(zcFilter)
                    val start = itemCount
                    if (moreValues != null) {
                        zcFilter.addMoreValues(moreValues.values)
                        // Capture the old size before appending, so the insert notification starts
                        // at the first new item. For example, with 20 loaded values and 10 more
                        // arriving, positions 20 to 29 are announced. This position also counts the
                        // preselected values not yet loaded, since they come first in the list.
                        notifyItemRangeInserted(start, moreValues.values.size)
                        // Saturation is updated only when a page arrives; once the filter is
                        // saturated, reaching the end no longer triggers a load.
                        zcFilter.isSaturated = moreValues.isSaturated
                    }
                    // The flag is reset even when no values came back, so the next bind of the
                    // last item can try again.
                    isLoadingValues = false
                }
            }
        }

        override fun getItemCount(): Int {
            // This count includes the unloaded preselected values, which keeps it in line with the
            // position mapping in the bind.
            return zcFilterWithUIState.data.values.size + zcFilterWithUIState.data.preselectedValuesNotLoaded.size
        }
    }

    class FilterInnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The checkbox text shows the choice's display value, and its checked state mirrors the
         * selection map.
         */
        val choiceNameCheckBox: CheckBox = itemView.findViewById(R.id.choice_checkbox)
    }
}

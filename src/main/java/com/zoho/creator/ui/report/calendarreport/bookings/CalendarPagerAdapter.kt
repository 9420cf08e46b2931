/*
 * Supplies the pages of a horizontally paged calendar, where each page is a seven-column grid
 * RecyclerView whose own CalendarGridAdapter shows one month, or one week in week mode (201). A
 * page's date is found by adding its distance from defaultItemPosition to the anchor date
 * mCalendar. setDefaultMonth or updateDate must therefore run before any bind, since getMonth
 * dereferences mCalendar. In week mode the month grid is shifted up by whole rows so the selected
 * week sits at the top. Payload binds forward vertical shifts, cell animation frames and
 * event-count updates to the inner grid adapter, and captureCurrentMonthAdapter keeps one grid
 * adapter whose cells outside the week are faded as the view offset changes.
 */
package com.zoho.creator.ui.report.calendarreport.bookings

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.ui.report.base.CustomRecyclerView
import com.zoho.creator.ui.report.calendarreport.R
import java.util.Calendar
import java.util.HashMap

class CalendarPagerAdapter(private val context : Context, private var calendarProperties : CalendarProperties) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Anchor date shown at defaultItemPosition; it stays null until setDefaultMonth or updateDate
     * stores a clone of the caller's Calendar.
     */
    private var mCalendar: Calendar? = null
    // 200 = month mode, 201 = week mode
    private var mCalendarMode = 200
    var onDateCellClickListener : CalendarGridAdapter.OnDateCellClickListener? = null
    /**
     * Holds one Calendar per page position that is reused across calls, so a Calendar returned by
     * getMonth changes when the same position is requested again.
     */
    private val calendarInstances = SparseArray<Calendar>()
    /**
     * Stays zero until setDefaultMonth, so no page is bound before the anchor date exists.
     */
    private var itemCount = 0
    var defaultItemPosition = 0
        private set
    private var mCalendarRowHeight = 0
    /**
     * Maps each holder to the position it last bound; entries are never removed, so a recycled
     * holder only carries its newest position.
     */
    private val viewHolderMap = HashMap<CalendarViewHolder, Int>()
    private var cachedAdapter : CalendarGridAdapter?=null

    inner class CalendarViewHolder(val calendarGridRecylerView:CustomRecyclerView, calenadrProperties: CalendarProperties) : RecyclerView.ViewHolder(calendarGridRecylerView) {

        val calendarAdapter: CalendarGridAdapter

        init {
            calendarAdapter = CalendarGridAdapter(calendarGridRecylerView.context, calenadrProperties)
        }
    }

    /**
     * Sets every generated cell's height to one sixth of the grid's height, so six rows fill the
     * page, e.g. a 600 px grid gives 100 px rows; before layout the height is 0.
     */
    class CustomGridLayoutManager(context: Context, spanCount : Int) : GridLayoutManager(context, spanCount) {
        override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
            val layoutParams = super.generateDefaultLayoutParams()
            setHeightToParams(layoutParams)
            return layoutParams
        }

        override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
            val layoutParams = super.generateLayoutParams(lp)
            setHeightToParams(layoutParams)
            return layoutParams
        }

        override fun generateLayoutParams(c: Context?, attrs: AttributeSet?): RecyclerView.LayoutParams {
            val layoutParams =  super.generateLayoutParams(c, attrs)
            setHeightToParams(layoutParams)
            return layoutParams
        }

        private fun setHeightToParams(params : RecyclerView.LayoutParams) {
            params.height = getRowHeight()
        }

        private fun getRowHeight() : Int {
            return height/6
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val recyclerView = CustomRecyclerView(context)
        recyclerView.customItemAnimator = DateCellAnimator(calendarProperties.getDateCellAnimationListener())
        // RecyclerView's own animator is turned off; the custom animator is only handed to cells
        // through the UPDATE_EVENT_COUNT_WITH_ANIMATION payload.
        recyclerView.setItemAnimator(null)
        recyclerView.setId(R.id.calendar_grid_recycler)
        // Seven spans, one per weekday column.
        recyclerView.layoutManager = CustomGridLayoutManager(context, 7)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        val holder = CalendarViewHolder(recyclerView, calendarProperties)
        holder.calendarAdapter.onDateCellClickListener = onDateCellClickListener
        return holder
    }

    fun setDefaultMonth(defaultMonth: Calendar) {
        mCalendar = defaultMonth.clone() as Calendar
        // Gives an effectively endless pager that starts in the middle, so positions near
        // Int.MAX_VALUE/2 plus or minus n are n months (or weeks) from the default.
        itemCount = Int.MAX_VALUE
        defaultItemPosition = Int.MAX_VALUE/2
        notifyDataSetChanged()
    }

    fun updateDate(defaultItemPosition : Int, date : Calendar) {
        mCalendar = date.clone() as Calendar
        this.defaultItemPosition = defaultItemPosition
        notifyDataSetChanged()
    }

    fun setCalendarRowHeight(calendarRowHeight : Int) {
        mCalendarRowHeight = calendarRowHeight
    }

    fun setCalendarMode(currentItemPosition: Int, calendarMode: Int) {
        // Does nothing when the mode is unchanged; otherwise the date at the current position
        // becomes the new anchor, so the visible page keeps its date across the switch.
        if(calendarMode == mCalendarMode) {
            return
        }
        // Must run before mCalendarMode changes, because getMonth uses the old mode to turn the
        // position into a date.
        mCalendar = getMonth(currentItemPosition)
        mCalendarMode = calendarMode
        defaultItemPosition = currentItemPosition
        notifyDataSetChanged()
    }

    override fun getItemCount() : Int {
        return itemCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is read; it must be a Pair whose first value is one of the key
        // strings below.
        if(payloads.isNotEmpty() && holder is CalendarViewHolder) {
            val eventData = payloads[0] as Pair<*, *>
            if(eventData.first.toString() == "TRANSITION_Y") {
                val recyclerView = holder.calendarGridRecylerView
                recyclerView.y = eventData.second!! as Float
            } else if(eventData.first.toString() == "TRANSITION_CELL_ANIMATION") {
                val data = eventData.second!! as CalendarRowKeyFrameData
                // endIndex is inclusive, e.g. start 7 and end 13 refresh 7 cells.
                holder.calendarAdapter.notifyItemRangeChanged(data.startIndex, data.endIndex - data.startIndex + 1, eventData)
            } else if(eventData.first.toString() == "UPDATE_EVENT_COUNT_WITH_ANIMATION") {
                val selectedPosition = eventData.second as Int
                // Every cell is refreshed, but only the page at selectedPosition passes its
                // animator; the other pages get null.
                holder.calendarAdapter.notifyItemRangeChanged(0, holder.calendarAdapter.itemCount, Pair<String, Any?>(
                    "UPDATE_EVENT_COUNT_WITH_ANIMATION",
                    if(position == selectedPosition) holder.calendarGridRecylerView.customItemAnimator else null))
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is CalendarViewHolder) {
            viewHolderMap[holder] = position
            val calendar = getMonth(position)
            // The grid adapter is attached on the holder's first bind only; later binds reuse it
            // through updateMonth.
            if(holder.calendarGridRecylerView.adapter == null) {
                holder.calendarAdapter.setMonth(calendar)
                holder.calendarGridRecylerView.adapter = holder.calendarAdapter
            } else {
                holder.calendarAdapter.updateMonth(calendar)
            }
            if(mCalendarMode == 201) {
                val weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH)
                // In week mode, a row height of 80 and week 3 give y = -160, moving two rows off
                // the top.
                holder.calendarGridRecylerView.y = (-1f) * mCalendarRowHeight * (weekOfMonth-1)
            } else {
                holder.calendarGridRecylerView.y = 0f
            }
        }
    }

    /**
     * Uses the same offset formula as onBindViewHolder, but without needing a bound holder.
     */
    fun getViewYOffset(position: Int) : Float {
        if(mCalendarMode == 201) {
            val calendar = getMonth(position)
            val weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH)
            return (-1f) * mCalendarRowHeight * (weekOfMonth-1)
        }
        return 0f
    }

    fun getMonth(position: Int): Calendar {
        var c = calendarInstances[position]
        if(c==null) {
            c = mCalendar!!.clone() as Calendar
            calendarInstances.put(position, c)
        }
        // Resets to the anchor on every call, so the result depends only on position, the mode and
        // defaultItemPosition.
        c.timeInMillis = mCalendar!!.timeInMillis
        if(mCalendarMode == 201) {
            c.add(Calendar.DAY_OF_MONTH, (position-defaultItemPosition)*7)
        } else {
            // Calendar.add clamps the day to the target month's length, e.g. Jan 31 2024 plus one
            // month gives Feb 29 2024.
            c.add(Calendar.MONTH, position-defaultItemPosition)
            val month = c.get(Calendar.MONTH)
            // When the offset also crosses a year, the day is moved to the 1st, e.g. anchor Dec 15
            // 2023 at +1 gives Jan 1 2024, while Mar 15 2024 at +1 stays Apr 15.
            if(month!=mCalendar!!.get(Calendar.MONTH)) {
                val year = c.get(Calendar.YEAR)
                if(year!=mCalendar!!.get(Calendar.YEAR)) {
                    c.set(Calendar.DAY_OF_MONTH, 1)
                }
            }
        }
        return c
    }

    fun getSelectedWeekOfMonth(position: Int): Int {
        val calendar = getMonth(position)
        return calendar.get(Calendar.WEEK_OF_MONTH)
    }

    fun captureCurrentMonthAdapter(position : Int) {
        val currentViewHolders = viewHolderMap.filter { it.value == position }
        // The position must have been bound by some holder, or first() throws
        // NoSuchElementException.
        cachedAdapter = currentViewHolders.keys.first().calendarAdapter
    }

    fun onCalendarViewOffsetChanged(selectionRatio: Float) {
        cachedAdapter?.let {
            // selectionRatio 1 gives alpha 1, 0.9 gives 0.5 and 0.8 gives 0; only the upper bound
            // is clamped.
            val alpha = (1f-(1f-selectionRatio)*5f).coerceAtMost(1f)
            val eData = Pair<String, Any?>("SET_CELL_ALPHA", alpha)
            val count = it.itemCount
            // Fades the cells that come before the current week's start index.
            if(it.weekStartIndex>0) {
                it.notifyItemRangeChanged(0, it.weekStartIndex-1, eData)
            }
            // Fades the cells from start + noOfDays - 1 through the end of the grid when any lie
            // past it.
            val lastWeekStartIndex = it.weekStartIndex + it.noOfDays-1
            if(lastWeekStartIndex < count-1) {
                it.notifyItemRangeChanged(lastWeekStartIndex, count - lastWeekStartIndex, eData)
            }
        }
    }

    fun onCapturedCalendarViewReleased() {
        // After release, onCalendarViewOffsetChanged does nothing until another adapter is
        // captured.
        cachedAdapter = null
    }
}

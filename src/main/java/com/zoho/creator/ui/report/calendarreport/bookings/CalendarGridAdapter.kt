/*
 * Supplies the day cells of a month grid as a fixed list of 42 RecyclerView items. setMonth or
 * updateMonth must be called before any binding, because getDay reads the lateinit mMonth. Those
 * calls record the weekday of the first of the month and the month's length. Each position maps to
 * a date offset from the first of the month. Days outside the month are hidden only in calendar
 * mode 200. Payload binds change alpha or event counts without a full rebind.
 */
package com.zoho.creator.ui.report.calendarreport.bookings

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar

class CalendarGridAdapter(
    private val context: Context,
    private val calendarProperties: CalendarProperties
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var mMonth: Calendar
    var onDateCellClickListener: OnDateCellClickListener? = null
    internal var weekStartIndex: Int = 0
        private set
    internal var noOfDays: Int = 30
        private set

    fun setMonth(month: Calendar) {
        // The calendar is cloned so the caller's Calendar is not changed when DATE is set to 1.
        mMonth = month.clone() as Calendar
        mMonth[Calendar.DATE] = 1
        mMonth.getActualMaximum(Calendar.WEEK_OF_MONTH)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a month starting on Wednesday gives
        // 4.
        weekStartIndex = mMonth[Calendar.DAY_OF_WEEK]
        // For example, this gives 28 for February in a non-leap year.
        noOfDays = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateMonth(month: Calendar) {
        setMonth(month)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val dateCellView = DateCellView(context)
        dateCellView.setProperties(calendarProperties.getDateCellProperties())
        val cellViewHolder = CellViewHolder(dateCellView)
        // The listener is captured at creation, so a listener assigned later reaches only holders
        // created after that.
        cellViewHolder.setCellClickListener(onDateCellClickListener)
        return cellViewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder !is CellViewHolder) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        if (payloads.isEmpty()) {
            // With no payloads, the base class falls through to the two-argument full bind below.
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Only the first payload is read. It must be a Pair whose first element is the action key.
        val payload = payloads[0] as Pair<*, *>
        when (payload.first.toString()) {
            "TRANSITION_CELL_ANIMATION" -> {
                val calendarRowKeyFrameData = payload.second as CalendarRowKeyFrameData
                if (calendarRowKeyFrameData.actionName == "SET_CELL_ALPHA") {
                    holder.dateCellView.setAlpha(calendarRowKeyFrameData.valueToAnimate)
                } else if (calendarRowKeyFrameData.actionName == "SET_SEPERATOR_ALPHA") {
                    holder.dateCellView.setSeperatorAlpha(calendarRowKeyFrameData.valueToAnimate)
                }
            }
            "UPDATE_EVENT_COUNT_WITH_ANIMATION" -> {
                holder as CellViewHolder
                // The date is recomputed from the position, and the cell is animated only when it
                // has events and the second element is a DateCellAnimator.
                val dayToDisplayFrom = getDay(holder.day, position)
                val eventCount = calendarProperties.getEventsCount(dayToDisplayFrom.time.time)
                val isNoEvents = !(eventCount > 0)
                holder.dateCellView.setEventsCount(eventCount, isNoEvents)
                if (!isNoEvents && payload.second is DateCellAnimator) {
                    (payload.second as DateCellAnimator).animateItem(holder, -1)
                }
            }
            "SET_CELL_ALPHA" -> {
                val dateCellView = (holder as CellViewHolder).dateCellView
                dateCellView.setAlpha(payload.second as Float)
            }
            "SET_SEPERATOR_ALPHA" -> {
                val dateCellView = (holder as CellViewHolder).dateCellView
                dateCellView.setSeperatorAlpha(payload.second as Float)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CellViewHolder)
            return
        val cellViewHolder = holder
        val dayToDisplayFrom = getDay(cellViewHolder.day, position)

        // Example: when the month starts on Wednesday (weekStartIndex 4), position 3 gives 0,
        // which is the 1st, and position 0 gives -3, three days before it. In a 30-day month,
        // position 33 gives 30, the 1st of the next month, so it is out of bounds.
        val day = position + 1 - weekStartIndex
        val outOfBounds = day < 0 || day >= noOfDays
        // This is exact millisecond equality. mMonth keeps the time of day of the Calendar passed
        // to setMonth, so the selected date matches only at that same time of day.
        val isSelectedDate = dayToDisplayFrom.timeInMillis == calendarProperties.getSelectedDate()
        val isToday = calendarProperties.isSameDay(calendarProperties.getToday(), dayToDisplayFrom)
        cellViewHolder.dateCellView.setHighlightSelected(isSelectedDate && calendarProperties.getHighlightSelectedDate())
        cellViewHolder.dateCellView.setSelectedDateBackgroundAlpha(1f)
        // In any other mode, days from the neighbouring months stay visible and clickable.
        if (outOfBounds && calendarProperties.getCalendarMode() == 200) {
            cellViewHolder.itemView.alpha = 0f
            cellViewHolder.itemView.isEnabled = false
        } else {
            cellViewHolder.itemView.alpha = 1f
            cellViewHolder.itemView.isEnabled = true
        }
        cellViewHolder.day = dayToDisplayFrom
        cellViewHolder.dateCellView.setToday(isToday)
        cellViewHolder.dateCellView.setDateSelected(isSelectedDate)
        cellViewHolder.dateCellView.setDay(
            dayToDisplayFrom,
            calendarProperties.getEventsCount(dayToDisplayFrom.time.time)
        )
    }

    private fun getDay(calendar: Calendar?, position: Int): Calendar {
        // The holder's existing Calendar is reused when it has one. Only its first bind clones
        // mMonth.
        val newCal = calendar ?: mMonth.clone() as Calendar
        newCal.timeInMillis = mMonth.timeInMillis
        val day = position + 1 - weekStartIndex
        // Adding the offset to the 1st means offset 0 is the 1st, and negative offsets roll back
        // into the previous month.
        newCal.add(Calendar.DATE, day)
        return newCal
    }

    override fun getItemCount(): Int {
        // The count is fixed whatever the month's length; positions beyond the month show days of
        // the following month.
        return 42
    }
    interface OnDateCellClickListener {
        fun onDateCellClick(holder: RecyclerView.ViewHolder, date: Calendar)
    }
}

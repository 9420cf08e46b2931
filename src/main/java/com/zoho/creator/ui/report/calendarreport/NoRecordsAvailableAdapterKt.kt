/*
 * Shows a single placeholder cell with a no-records message inside a header/footer recycler list.
 * The cell is sized to gridHeight pixels so it fills the calendar grid area. The message defaults
 * to a string resource, and setNoRecordsText can replace it.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import com.zoho.creator.customviews.customrecyclerview.AbstractHeaderFooterRecyclerViewAdapter

class NoRecordsAvailableAdapterKt(private val context : Context, private val gridHeight: Float) : AbstractHeaderFooterRecyclerViewAdapter<NoRecordsViewHolder>() {
    private var noRecordsText = context.getString(R.string.commonerror_norecords)

    /**
     * The text is applied only when a holder is created, so a change here reaches only holders
     * created afterwards.
     */
    fun setNoRecordsText(noRecordsText: String) {
        this.noRecordsText = noRecordsText
    }
    override fun onCreateContentViewHolder(
        parent: ViewGroup,
        viewKey: Int
    ): NoRecordsViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.calender_no_records_available_view, null)
        // The height is truncated, so a gridHeight of 412.7 gives 412 pixels.
        val layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, gridHeight.toInt())
        view.findViewById<View>(R.id.norecordslayout).layoutParams = layoutParams
        view.isEnabled = false
        view.findViewById<TextView>(R.id.textview_to_display_no_records_available).text = noRecordsText
        return NoRecordsViewHolder(view)
    }

    override fun getChildAdapterItemCount(): Int {
        // The list always has exactly one content item.
        return 1
    }

    override fun getItemViewTypeForContent(position: Int): Int {
        return 0
    }


    /**
     * Binding does nothing, because the text is already set when the view holder is created.
     */
    override fun onBindContentViewHolder(holder: NoRecordsViewHolder, position: Int) {
    }
}

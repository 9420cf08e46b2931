/*
 * Binds preferred reports to single text rows, applying a shared horizontal padding and routing
 * row taps to one listener.
 */
package com.zoho.creator.a.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport
import com.zoho.creator.ui.base.ZCCustomTextView

/** The reports a notification's record can be opened in; tapping one opens it there. */
class NotificationPreferredReportListAdapter(private val context: Context, private var items: List<PreferredReport>) :
    AbstractBaseAdapter<NotificationPreferredReportListAdapter.ViewHolder>() {

    /**
     * The inflated layout's root must be a ZCCustomTextView, or the cast in onCreateViewHolder
     * fails.
     */
    class ViewHolder(val textView: ZCCustomTextView) : RecyclerView.ViewHolder(textView)

    /**
     * Applied as left and right padding on every bind, so the default 0 replaces the layout's own
     * side padding.
     */
    private var marginHorizontal = 0
    private var onItemClickedListener: ((PreferredReport) -> Unit)? = null

    fun setMarginHorizontal(margin: Int) {
        marginHorizontal = margin
    }

    fun setOnItemClickedListener(listener: (PreferredReport) -> Unit) {
        onItemClickedListener = listener
    }

    fun setItems(newItems: List<PreferredReport>) {
        items = newItems
        // Every row is rebound, which is also how a changed margin reaches rows already shown.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val textView = LayoutInflater.from(context).inflate(R.layout.layout_for_notification_preferred_report_item, parent, false) as ZCCustomTextView
        return ViewHolder(textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val report = items[position]
        holder.textView.text = report.getDisplayName()
        holder.textView.setPadding(marginHorizontal, holder.textView.paddingTop, marginHorizontal, holder.textView.paddingBottom)
        // The listener is read at tap time, so setting it after binding still works; with none
        // set, taps do nothing.
        holder.textView.setOnClickListener { onItemClickedListener?.invoke(report) }
    }

    override fun getItemCount(): Int = items.size
}

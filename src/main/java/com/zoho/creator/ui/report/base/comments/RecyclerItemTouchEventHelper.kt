/*
 * Adds a long-press callback to the item click listener; besides the view and position, it
 * receives the view holder and the point where the press began.
 */
package com.zoho.creator.ui.report.base.comments

import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.RecyclerItemViewClickListener

/** Clicks on a list's items, and long presses with the point where the press began. */
interface RecyclerItemTouchEventHelper : RecyclerItemViewClickListener {
    fun onItemLongClick(view: View, position: Int, viewHolder: RecyclerView.ViewHolder, clickPoint: PointF): Boolean
}

/*
 * Click callback for an item view, passing two positions and the holder the view belongs to.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface RecyclerItemViewClickListener {
    fun onItemClick(view: View, position: Int, layoutPosition: Int, viewHolder: RecyclerView.ViewHolder)
}

/*
 * Sticky-header record for a section adapter. It holds the header's adapter position, view type,
 * section detail and view holder. Its header view is the holder's item view, or null when there is
 * no holder.
 */
package com.zoho.creator.customviews.customrecyclerview.stickyheader

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder

class AdapterItemStickyHeader : StickyHeaderData() {
    var mHeaderAdapterPosition = RecyclerView.NO_POSITION
    var mHeaderViewType = -1
    var mHeaderUniqueObj: AbstractSectionBaseAdapter.SectionDetail? = null
    var mHeaderViewHolder: CustomBaseViewHolder? = null
    override val headerView: View?
        get() = mHeaderViewHolder?.itemView
}

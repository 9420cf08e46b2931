/*
 * Picks, on each call, the section that the first visible row of a LinearLayoutManager list falls
 * in, and returns a header record holding a bound view holder and a vertical offset. Two position
 * spaces meet here. Adapter positions count the leading helper rows, while the section lookups use
 * content positions, so the helper-row count is subtracted going in and added back coming out. The
 * returned record keeps its holder, view type, bound section and position between calls, so
 * passing the previous result back as data lets the holder be reused instead of recreated.
 */
package com.zoho.creator.customviews.customrecyclerview.impl

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.stickyheader.AdapterItemStickyHeader
import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderLayoutBuilder

/**
 * Gives the header of the section that the first visible row belongs to, bound through the
 * adapter's own header view holder. The holder is reused while the header view type stays the
 * same, and rebound only when the section changes. When the next section's header reaches the
 * pinned one, the pinned header is pushed up by the overlap.
 */
class StickyHeaderLayoutBuildForSectionAdapter(private val adapter: AbstractSectionBaseAdapter<*, *, *>) :
    StickyHeaderLayoutBuilder<AdapterItemStickyHeader> {

    override fun getStickerHeaderData(
        recyclerView: RecyclerView?,
        layoutManager: RecyclerView.LayoutManager?,
        data: AdapterItemStickyHeader?
    ): AdapterItemStickyHeader? {
        // Only a LinearLayoutManager can report the first visible position; any other manager, or
        // null, pins nothing.
        val linearLayoutManager = layoutManager as? LinearLayoutManager ?: return null
        if (recyclerView == null || !adapter.isSectionBasedAdapter() || adapter.itemCount == 0) {
            return null
        }
        val firstPosition = linearLayoutManager.findFirstVisibleItemPosition()
        if (firstPosition == RecyclerView.NO_POSITION) {
            return null
        }
        // Rows of the header-footer helper come before the sections and have no section header.
        val headerRowsCount = firstPosition - adapter.getModifiedAdapterPosition(firstPosition)
        val contentPosition = firstPosition - headerRowsCount
        // A negative content position lies before every section, so there is no header to pin.
        if (contentPosition < 0) {
            return null
        }
        val sectionDetail = adapter.getSectionDetailForPosition(contentPosition)
        // Converts the section's content position back to an adapter position: a header at content
        // 0 with 2 helper rows sits at adapter position 2.
        val headerPosition = sectionDetail.adapterPosition + headerRowsCount
        val headerViewType = adapter.getItemViewType(headerPosition)

        val stickyHeader = data ?: AdapterItemStickyHeader()
        var holder = stickyHeader.mHeaderViewHolder
        // A new holder is made only when none exists or the header view type has changed; clearing
        // the bound section forces the bind below.
        if (holder == null || stickyHeader.mHeaderViewType != headerViewType) {
            holder = adapter.createViewHolder(recyclerView, headerViewType)
            stickyHeader.mHeaderViewHolder = holder
            stickyHeader.mHeaderViewType = headerViewType
            stickyHeader.mHeaderUniqueObj = null
        }
        // The section is compared by identity, so an equal but newly created section object still
        // triggers a rebind.
        if (stickyHeader.mHeaderUniqueObj !== sectionDetail || stickyHeader.mHeaderAdapterPosition != headerPosition) {
            adapter.bindViewHolder(holder, headerPosition)
            stickyHeader.mHeaderUniqueObj = sectionDetail
            stickyHeader.mHeaderAdapterPosition = headerPosition
        }

        // Reset on every call so that a push-up from an earlier frame doesn't linger.
        stickyHeader.mHeaderViewOffSetDy = 0f
        // The next header follows this section's header and its items: a header at content 3 with
        // 4 items puts the next header at 8.
        val nextHeaderContentPosition = sectionDetail.adapterPosition + sectionDetail.itemCount + 1
        // findViewByPosition gives null when that row isn't laid out, and then no push is applied.
        val nextHeaderView = linearLayoutManager.findViewByPosition(nextHeaderContentPosition + headerRowsCount)
        val headerHeight = holder.itemView.measuredHeight
        if (nextHeaderView != null && adapter.isSectionHeader(nextHeaderContentPosition) && nextHeaderView.top < headerHeight) {
            // With a 60px header and the next header's top at 45, the offset is -15, which moves
            // the pinned header up by 15px.
            stickyHeader.mHeaderViewOffSetDy = (nextHeaderView.top - headerHeight).toFloat()
        }
        return stickyHeader
    }
}

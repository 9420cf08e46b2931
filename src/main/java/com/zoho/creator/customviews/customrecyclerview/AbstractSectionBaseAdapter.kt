/*
 * Flattens sections, each made of a header followed by its items, into one run of content
 * positions for the header and footer adapter. When isSectionBasedAdapter is false, items pass
 * through unchanged. getChildAdapterItemCount computes the total once and fills
 * mHeaderDetailsCache with each section's header position. getItemViewTypeForContent,
 * onCreateContentViewHolder and onBindViewHolderForSwipeItem then look positions up in that cache
 * to reach the section and item hooks. An observer registered while attached clears the caches on
 * every data-change notification, so they are rebuilt on the next count.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.impl.StickyHeaderLayoutBuildForSectionAdapter
import com.zoho.creator.customviews.customrecyclerview.stickyheader.AdapterItemStickyHeader
import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderAdapterHelper
import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderData
import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderLayoutBuilder
import com.zoho.creator.library.R

abstract class AbstractSectionBaseAdapter<VH : CustomBaseViewHolder, SectionObj, ItemObj> : AbstractSwipeMenuBaseAdapter<VH>(),
    StickyHeaderAdapterHelper {

    private var stickyHeaderLayoutBuilder: StickyHeaderLayoutBuilder<AdapterItemStickyHeader>? = null
    private val myAdapterObserver = MyAdapterDataSetChanged()

    abstract fun isSectionBasedAdapter(): Boolean
    abstract fun getShouldPinHeader(): Boolean

    abstract fun getSectionCount(): Int
    abstract fun getItemCountForSection(sectionNumber: Int): Int
    open fun getItemViewType(sectionNumber: Int, itemPosition: Int): Int {
        return 0
    }

    fun getSectionViewType(position: Int): Int {
        return ITEM_TYPE_HEADER
    }

    abstract fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): VH
    abstract fun onBindViewHolderForSection(holder: VH, sectionNumber: Int)
    abstract fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): VH
    abstract fun onBindViewHolderForItem(holder: VH, sectionNumber: Int, position: Int)

    /**
     * Cached content count, where -1 means not computed. A count of zero is also recomputed on
     * each call, because only positive values are treated as cached.
     */
    private var mCountCache = -1
    /**
     * Holds one SectionDetail per section in ascending adapterPosition order and is filled only by
     * getChildAdapterItemCount, so position lookups rely on that having run since the last clear.
     */
    private var mHeaderDetailsCache = mutableListOf<SectionDetail>()
    /**
     * Records the view types returned for header positions, so later lookups can tell a header
     * type from an item type.
     */
    private var mSectionViewTypes = HashSet<Int>()

    private inner class MyAdapterDataSetChanged : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            clearCache()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            clearCache()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            super.onItemRangeChanged(positionStart, itemCount, payload)
            clearCache()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            clearCache()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            clearCache()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            clearCache()
        }

        private fun clearCache() {
            mCountCache = -1
            mHeaderDetailsCache.clear()
        }
    }

    final override fun getChildAdapterItemCount(): Int {
        if (mCountCache > 0) {
            return mCountCache
        }

        if (!isSectionBasedAdapter()) {
            mCountCache = getItemCountForSection(-1)
            return mCountCache;
        }

        // Each section takes one header slot plus its items. Counts [2, 3] give headers at 0 and
        // 3, items at 1-2 and 4-6, and a total of 7.
        val numberOfSections = getSectionCount()
        var itemCount = 0
        for (i in 0 until numberOfSections) {
            val sectionItemCount = getItemCountForSection(i)
            mHeaderDetailsCache.add(SectionDetail(i, sectionItemCount, itemCount))
            itemCount += sectionItemCount + 1
        }
        mCountCache = itemCount
        return itemCount
    }

    fun isSectionHeader(position: Int): Boolean {
        val sectionDetail = getSectionDetailForPosition(position)
        return sectionDetail.adapterPosition == position
    }

    /**
     * Scans backwards from the last section and returns the first one whose header position is at
     * or before the given position. With headers at 0 and 3, position 5 falls in the section whose
     * header is at 3.
     */
    fun getSectionDetailForPosition(position: Int): SectionDetail {
        for (i in mHeaderDetailsCache.indices.reversed()) {
            val sectionDetail = mHeaderDetailsCache[i]
            if (position >= sectionDetail.adapterPosition) {
                return sectionDetail
            }
        }
        throw IllegalStateException("Adapter Position: ${position}, Cached Index: ${mHeaderDetailsCache[mHeaderDetailsCache.lastIndex].adapterPosition}")
    }

    final override fun getItemViewTypeForContent(position: Int): Int {
        if (!isSectionBasedAdapter()) {
            return getItemViewType(-1, position)
        }
        val sectionDetail = getSectionDetailForPosition(position)
        if (sectionDetail.adapterPosition == position) {
            val viewType = getSectionViewType(position)
            mSectionViewTypes.add(viewType)
            return viewType
        }

        // The item index skips the header slot, so position 5 in the section whose header is at 3
        // gives item 1.
        val viewType = getItemViewType(
            sectionDetail.sectionNumber,
            position - sectionDetail.adapterPosition - 1
        )
        // This clash check only takes effect once some header position has been typed, because
        // mSectionViewTypes is filled lazily.
        if (mSectionViewTypes.contains(viewType)) {
            throw IllegalArgumentException("Item view type cannot be same as Section View Type")
        }
        return viewType;
    }

    final override fun onCreateContentViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Header holders come from the section hook only for section-based adapters; otherwise
        // every type goes to the item hook.
        if (mSectionViewTypes.contains(viewType) && isSectionBasedAdapter()) {
            return onCreateViewHolderForSection(parent, viewType)
        }
        return onCreateViewHolderForItem(parent, viewType)
    }

    final override fun onBindViewHolderForSwipeItem(holder: VH, position: Int) {
        // Non-section adapters bind every position as an item of section -1. Otherwise a header
        // position binds the section, and any other position binds its item index within the
        // section.
        val sectionDetail: SectionDetail? =
            if (isSectionBasedAdapter()) getSectionDetailForPosition(position) else null
        val adapterPosition: Int
        val adapterSection: Int
        if (sectionDetail == null) {
            adapterPosition = position
            adapterSection = -1
        } else if (sectionDetail.adapterPosition == position) {
            onBindViewHolderForSection(holder, sectionDetail.sectionNumber)
            return
        } else {
            adapterPosition = position - sectionDetail.adapterPosition - 1
            adapterSection = sectionDetail.sectionNumber
        }
        onBindViewHolderForItem(holder, adapterSection, adapterPosition)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The observer is registered on this adapter itself, so its own notify calls reach
        // clearCache; while detached, no notification clears the caches.
        registerAdapterDataObserver(myAdapterObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        unregisterAdapterDataObserver(myAdapterObserver)
    }

    final override fun getShouldPinView(): Boolean {
        if (!isSectionBasedAdapter()) {
            return false
        }
        return getShouldPinHeader()
    }

    /**
     * Created lazily, at most once, under a lock on the adapter, then returned through an
     * unchecked cast to the StickyHeaderData type.
     */
    override fun getStickyHeaderLayoutBuilder(): StickyHeaderLayoutBuilder<StickyHeaderData> {
        if (stickyHeaderLayoutBuilder == null) {
            synchronized(this) {
                if (stickyHeaderLayoutBuilder == null) {
                    stickyHeaderLayoutBuilder = StickyHeaderLayoutBuildForSectionAdapter(this)
                }
                return stickyHeaderLayoutBuilder as StickyHeaderLayoutBuilder<StickyHeaderData>
            }
        }
        return stickyHeaderLayoutBuilder as StickyHeaderLayoutBuilder<StickyHeaderData>
    }

    /**
     * adapterPosition is the section header's position among content items, after page headers are
     * removed, and itemCount excludes the header.
     */
    class SectionDetail(
        val sectionNumber: Int,
        val itemCount: Int,
        val adapterPosition: Int
    )

    companion object {
        /**
         * Every section header uses this single resource id as its view type, whatever position
         * getSectionViewType is given.
         */
        private val ITEM_TYPE_HEADER: Int = R.id.custom_recycler_view_adapter_header_id
    }
}

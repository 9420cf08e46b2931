/*
 * Flattens a list of groups into RecyclerView rows: optional list headers, then each group's row,
 * followed by its child rows if it is expanded, then optional list footers. A group's child rows
 * are its in-group headers, its children and its in-group footers. getVisibleItemCount builds a
 * cache that holds, for each expanded group in group order, its adapter position and the position
 * of its last child row, plus the total count of expanded child rows. getItemPositionInfo and
 * getVisibleItemCountTillGroupIndex binary search that cache to map positions to groups and back.
 * toggleGroup changes the expand state and posts notifications, and an insert or remove
 * notification clears the cache so it is rebuilt. Position and group info objects are pooled and
 * reused.
 */
package com.zoho.creator.customviews.customrecyclerview.expandablerecycler

import android.annotation.SuppressLint
import android.util.SparseBooleanArray
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.zoho.creator.customviews.customrecyclerview.AbstractBaseAdapter

abstract class ExpandableRecyclerAdapter : AbstractBaseAdapter<ViewHolder>() {

    /**
     * Nothing here assigns headerCount or footerCount, so the base getters return 0 unless a
     * subclass overrides them.
     */
    private var headerCount = 0
    private var footerCount = 0
    /**
     * Number of rows taken by the child rows of all expanded groups, built up during a cache
     * rebuild.
     */
    private var expandedChildCount = 0
    /**
     * Kept in ascending group order, which also makes it ascending by adapter position, so both
     * binary searches depend on this order.
     */
    private val expandedGroupInfoList = ArrayList<ExpandedGroupInfo>(0)
    /**
     * Pool of at most five reusable position info objects.
     */
    private val positionCache = ArrayList<ExpandableItemPositionInfo>(0)
    private val groupInfoCache = ArrayList<ExpandedGroupInfo>(0)
    private var isCacheCleared = true
    /**
     * Used for any group index that has no entry in expandStateArray.
     */
    var isGroupExpandedByDefault = true
    private var expandStateArray = SparseBooleanArray()
    private var isDataObserverRegistered = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Insert and remove notifications, including those from expand and collapse, must clear
        // the cached layout or item counts go stale. Changed and moved events do not clear it.
        // Registered once, on the first list the adapter is set on: it stays for the adapter's
        // life, so a second list or a reattach does not register it again.
        if (!isDataObserverRegistered) {
            registerAdapterDataObserver(dataObserver)
            isDataObserverRegistered = true
        }
    }

    private val dataObserver = object : AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            clearCacheData()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            clearCacheData()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Stays 0 if the raw type is neither a group row nor a child row.
        var viewType = 0
        val positionInfo: ExpandableItemPositionInfo = getItemPositionInfo(position)
        if (isParentViewType(positionInfo.rawViewType)) {
            viewType = getParentViewType(position, positionInfo.rawViewType)
        } else if (isChildViewType(positionInfo.rawViewType)) {
            val rawViewType = positionInfo.rawViewType
            // Child rows are only produced from inside an expanded group, so groupInfo is expected
            // to be set here.
            val groupInfo = positionInfo.groupInfo
                ?: throw RuntimeException(
                    "Group info not available in expandable adapter for group position:" + positionInfo.groupPosition + ", adapter position:" + positionInfo.adapterPosition
                )
            viewType = getChildViewType(position, rawViewType, groupInfo, positionInfo.childPosition)
        }
        // The object goes back to the pool and may be refilled by the next lookup.
        recyclePositionInfo(positionInfo)
        return viewType
    }

    /**
     * Maps an adapter position to its group and child index by binary search over
     * expandedGroupInfoList, which is sorted by adapter position. A cleared cache is rebuilt by
     * getVisibleItemCount first.
     */
    fun getItemPositionInfo(position: Int): ExpandableItemPositionInfo {
        if (isCacheCleared) getVisibleItemCount()
        // Worked layout used below: one list header, groups 0 to 4, group 1 expanded with 3 child
        // rows and group 3 with 2. The list is then [g1 at 2..5, g3 at 7..9] and there are 11
        // rows.
        val count = expandedGroupInfoList.size

        if (count == 0) {
            //No group is expanded, so every item is a group row
            return obtainPositionInfo(position, position - getHeaderCount(), -1, 1, null)
        }

        var groupPosition: Int
        var startIndex: Int
        var endIndex: Int
        var middleIndex = 0
        var expandedGroupInfo: ExpandedGroupInfo?

        startIndex = 0
        endIndex = count - 1

        while (startIndex <= endIndex) {
            middleIndex = startIndex + (endIndex - startIndex) / 2

            expandedGroupInfo = expandedGroupInfoList[middleIndex]

            if (position > expandedGroupInfo.lastChildAdapterPosition) {
                startIndex = middleIndex + 1
            } else if (position < expandedGroupInfo.groupAdapterPosition) {
                endIndex = middleIndex - 1
            } else if (position == expandedGroupInfo.groupAdapterPosition) {
                return obtainPositionInfo(position, expandedGroupInfo.groupPosition, -1, 1, expandedGroupInfo)
            } else if (position <= expandedGroupInfo.lastChildAdapterPosition) {
                // The child index counts from the first row after the group row, so in-group
                // header rows come first. Example: position 4 is child 4 - (2 + 1) = 1 of group 1.
                return obtainPositionInfo(position, expandedGroupInfo.groupPosition, position - (expandedGroupInfo.groupAdapterPosition + 1), 2, expandedGroupInfo)
            }
        }

        //Position is not inside any expanded group, so it is a collapsed group derived from the nearest expanded one
        if (startIndex > middleIndex) {
            expandedGroupInfo = expandedGroupInfoList[startIndex - 1]
            groupPosition = expandedGroupInfo.groupPosition + (position - expandedGroupInfo.lastChildAdapterPosition)
        } else if (endIndex < middleIndex) {
            expandedGroupInfo = expandedGroupInfoList[endIndex + 1]
            groupPosition = expandedGroupInfo.groupPosition - (expandedGroupInfo.groupAdapterPosition - position)
        } else {
            throw IllegalArgumentException("ExpandableRecycler : Unable to find position info for adapter position $position")
        }

        return obtainPositionInfo(position, groupPosition, -1, 1, null)
    }

    private fun obtainExpandedGroupInfo(
        groupPosition: Int,
        groupAdapterPosition: Int,
        lastChildAdapterPosition: Int,
        headersCount: Int,
        footersCount: Int
    ): ExpandedGroupInfo {
        synchronized(groupInfoCache) {
            // Reuses the first pooled instance by overwriting its values, and only allocates when
            // the pool is empty.
            return if (groupInfoCache.size > 0) {
                val groupInfo = groupInfoCache.removeAt(0)
                groupInfo.setValues(
                    groupPosition,
                    groupAdapterPosition,
                    lastChildAdapterPosition,
                    headersCount,
                    footersCount
                )
                groupInfo
            } else {
                ExpandedGroupInfo(
                    groupPosition,
                    groupAdapterPosition,
                    lastChildAdapterPosition,
                    headersCount,
                    footersCount
                )
            }
        }
    }

    private fun recycleExpandedGroupInfo() {
        // The current expanded list replaces the old pool contents and is emptied, ready for the
        // next rebuild.
        synchronized(groupInfoCache) {
            groupInfoCache.clear()
            groupInfoCache.addAll(expandedGroupInfoList)
            expandedGroupInfoList.clear()
        }
    }

    private fun obtainPositionInfo(
        adapterPosition: Int,
        groupPosition: Int,
        childPosition: Int,
        rawViewType: Int,
        groupInfo: ExpandedGroupInfo?
    ): ExpandableItemPositionInfo {
        val itemPositionInfo: ExpandableItemPositionInfo
        synchronized(positionCache) {
            if (positionCache.size > 0) {
                itemPositionInfo = positionCache.removeAt(0)
                itemPositionInfo.setValues(
                    adapterPosition,
                    groupPosition,
                    childPosition,
                    rawViewType,
                    groupInfo
                )
            } else {
                itemPositionInfo = ExpandableItemPositionInfo(
                    adapterPosition,
                    groupPosition,
                    childPosition,
                    rawViewType,
                    groupInfo
                )
            }
        }
        return itemPositionInfo
    }

    private fun recyclePositionInfo(positionInfo: ExpandableItemPositionInfo) {
        synchronized(positionCache) {
            // The pool is capped at five, and extra objects are dropped.
            if (positionCache.size < 5) {
                positionCache.add(positionInfo)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val positionInfo: ExpandableItemPositionInfo = getItemPositionInfo(position)
        // The info object is recycled right after this call, so subclasses should not keep a
        // reference to it.
        onBindViewHolder(holder, positionInfo)
        recyclePositionInfo(positionInfo)
    }

    override fun getItemCount(): Int {
        return getVisibleItemCount()
    }

    private fun getVisibleItemCount(): Int {
        val headerCount = getHeaderCount()
        val footerCount = getFooterCount()
        val groupCount: Int
        // When the cache is valid, the group, header and footer counts are read again, and only
        // the expanded child total comes from the cache.
        if (!isCacheCleared) {
            return footerCount + getGroupCount() + expandedChildCount + headerCount
        }
        groupCount = getGroupCount()
        expandedChildCount = 0
        // This loop appends to expandedGroupInfoList, so it depends on clearCacheData having
        // emptied the list first.
        for (groupIndex in 0 until groupCount) {
            if (isExpanded(groupIndex)) {
                // Each earlier group takes one row, plus the rows of the expanded groups before
                // it. Example: group 3 sits at 5 + 3 + 1 = 9 when the count is 5 and there is one
                // header.
                val groupAdapterPosition = expandedChildCount + groupIndex + headerCount
                val childrenHeaderInGroupCount = getHeaderCountInGroup(groupIndex)
                val childrenFooterInGroupCount = getFooterCountInGroup(groupIndex)
                val expandedGroupInfo = obtainExpandedGroupInfo(
                    groupIndex,
                    groupAdapterPosition,
                    groupAdapterPosition + getChildCountInGroup(groupIndex) + childrenHeaderInGroupCount + childrenFooterInGroupCount,
                    childrenHeaderInGroupCount,
                    childrenFooterInGroupCount
                )
                // Adds the rows after the group row: its in-group headers, its children and its
                // in-group footers.
                expandedChildCount += expandedGroupInfo.lastChildAdapterPosition - expandedGroupInfo.groupAdapterPosition
                expandedGroupInfoList.add(expandedGroupInfo)
            }
        }
        isCacheCleared = false
        return footerCount + groupCount + expandedChildCount + headerCount
    }

    fun toggleGroup(position: Int) {
        // A child row resolves to its own group, so toggling from a child row collapses that
        // group.
        val itemPositionInfo = getItemPositionInfo(position)
        if (isExpanded(itemPositionInfo.groupPosition)) {
            collapseGroup(itemPositionInfo)
        } else {
            expandGroup(itemPositionInfo)
        }
    }

    private fun collapseGroup(positionInfo: ExpandableItemPositionInfo) {
        // Read before setExpanded, while the cache still shows the group as expanded.
        var groupPosition: Int = getVisibleItemCountTillGroupIndex(positionInfo.groupPosition)
        setExpanded(positionInfo.groupPosition, false)
        notifyItemChanged(groupPosition)

        // Number of rows after the group row, taken from the cached span. Example: group 1
        // spanning 2..5 removes 3 rows starting at 3.
        val childCount: Int = positionInfo.groupInfo?.let { it.lastChildAdapterPosition - it.groupAdapterPosition }
            ?: 0

        if (childCount > 0) {
            groupPosition++
            notifyItemRangeRemoved(groupPosition, childCount)
        }
    }

    protected fun expandGroup(positionInfo: ExpandableItemPositionInfo) {
        // Computed from the cache while the group still counts as collapsed, so the new rows are
        // inserted right after its row.
        val groupAdapterPosition = getVisibleItemCountTillGroupIndex(positionInfo.groupPosition)
        setExpanded(positionInfo.groupPosition, true)
        val totalChildCount: Int = getTotalChildCount(positionInfo.groupPosition)
        notifyItemChanged(groupAdapterPosition)

        if (totalChildCount > 0) {
            notifyItemRangeInserted(groupAdapterPosition + 1, totalChildCount)
        }
    }

    /**
     * Returns the adapter position of the group's own row, found by a binary search on the group
     * index. Example with the earlier layout: group 2 steps back from g3 to 7 - (3 - 2) = 6, and
     * group 4 steps forward from g3 to 9 + (4 - 3) = 10.
     */
    fun getVisibleItemCountTillGroupIndex(groupIndex: Int): Int {
        if (isCacheCleared) getVisibleItemCount()
        val count = expandedGroupInfoList.size
        var groupAdapterPosition: Int
        if (count == 0) {
            return groupIndex + getHeaderCount()
        }
        var expandedGroupInfo: ExpandedGroupInfo?
        var startIndex: Int
        var endIndex: Int
        var middleIndex = 0

        startIndex = 0
        endIndex = count - 1

        while (startIndex <= endIndex) {
            middleIndex = startIndex + (endIndex - startIndex) / 2
            expandedGroupInfo = expandedGroupInfoList[middleIndex]

            if (groupIndex > expandedGroupInfo.groupPosition) {
                startIndex = middleIndex + 1
            } else if (groupIndex < expandedGroupInfo.groupPosition) {
                endIndex = middleIndex - 1
            } else {
                return expandedGroupInfo.groupAdapterPosition
            }
        }
        if (startIndex > middleIndex) {
            expandedGroupInfo = expandedGroupInfoList[startIndex - 1]
            groupAdapterPosition = expandedGroupInfo.lastChildAdapterPosition + (groupIndex - expandedGroupInfo.groupPosition)
        } else if (endIndex < middleIndex) {
            expandedGroupInfo = expandedGroupInfoList[endIndex + 1]
            groupAdapterPosition = expandedGroupInfo.groupAdapterPosition - (expandedGroupInfo.groupPosition - groupIndex)
        } else {
            throw IllegalArgumentException("ExpandableRecycler : Unable to find position info for adapter position for group Index$groupIndex")
        }

        return groupAdapterPosition
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanges() {
        // The data observer does not handle a full data set change, so the cache is cleared here
        // first, letting getItemCount rebuild it.
        clearCacheData()
        notifyDataSetChanged()
    }

    fun notifyDataSetChanged(keepExpandState: Boolean) {
        if (!keepExpandState) {
            // With the saved states cleared, every group falls back to isGroupExpandedByDefault.
            expandStateArray.clear()
        }
        notifyDataChanges()
    }

    /**
     * Called from the data observer and from notifyDataChanges. The next count or lookup rebuilds
     * the cache.
     */
    protected fun clearCacheData() {
        recycleExpandedGroupInfo()
        expandedChildCount = 0
        isCacheCleared = true
    }

    open fun getFooterCount(): Int {
        return footerCount
    }
    open fun getHeaderCount(): Int {
        return headerCount
    }

    abstract fun getGroupCount(): Int
    abstract fun getChildCountInGroup(groupIndex: Int): Int
    open fun getHeaderCountInGroup(groupIndex: Int): Int {
        return 0
    }
    abstract fun onBindViewHolder(holder: ViewHolder, positionInfo: ExpandableItemPositionInfo)

    open fun getFooterCountInGroup(groupIndex: Int): Int {
        return 0
    }

    open fun getParentViewType(position: Int, type: Int): Int {
        return type
    }

    /**
     * Number of rows an expanded group adds, matching the span used in the cache rebuild.
     */
    private fun getTotalChildCount(groupIndex: Int): Int {
        return getChildCountInGroup(groupIndex) + getHeaderCountInGroup(groupIndex) + getFooterCountInGroup(groupIndex)
    }

    open fun getChildViewType(position: Int, type: Int, groupInfo: ExpandedGroupInfo, childPosition: Int): Int {
        return type
    }

    // Raw view type 1 marks a group row
    open fun isParentViewType(viewType: Int): Boolean {
        return viewType == 1
    }

    // Raw view type 2 marks a child row
    open fun isChildViewType(viewType: Int): Boolean {
        return viewType == 2
    }

    open fun isExpanded(groupIndex: Int): Boolean {
        return expandStateArray.get(groupIndex, isGroupExpandedByDefault)
    }

    /**
     * Only records the state. The cache and the list are updated by the notifications that follow
     * in expandGroup and collapseGroup.
     */
    protected open fun setExpanded(groupIndex: Int, state: Boolean): Boolean {
        expandStateArray.put(groupIndex, state)
        return true
    }
}

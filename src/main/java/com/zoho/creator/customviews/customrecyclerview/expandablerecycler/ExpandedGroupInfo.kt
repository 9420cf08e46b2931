/*
 * Holds the cached layout of one expanded group: its group index, the adapter positions of its row
 * and its last child row, and its in-group header count. The adapter pools these objects and
 * refills them through setValues.
 */
package com.zoho.creator.customviews.customrecyclerview.expandablerecycler

class ExpandedGroupInfo(groupPosition: Int, groupAdapterPosition: Int, lastChildAdapterPosition: Int, childrenHeaderCount: Int, footerCount: Int) {
    var groupPosition = 0
        private set
    var groupAdapterPosition = 0
        private set
    var lastChildAdapterPosition = 0
        private set
    var childrenHeaderCount = 0
        private set

    init {
        setValues(groupPosition, groupAdapterPosition, lastChildAdapterPosition, childrenHeaderCount, footerCount)
    }

    /**
     * Also called from init, and writes the values again when a pooled instance is reused.
     */
    fun setValues(groupPosition: Int, groupAdapterPosition: Int, lastChildAdapterPosition: Int, headersCount: Int, footersCount: Int) {
        this.groupPosition = groupPosition
        this.groupAdapterPosition = groupAdapterPosition
        this.lastChildAdapterPosition = lastChildAdapterPosition
        childrenHeaderCount = headersCount
    }
}

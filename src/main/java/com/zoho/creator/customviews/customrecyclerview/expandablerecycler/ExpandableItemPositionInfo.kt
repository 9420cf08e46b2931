/*
 * Mutable value object that describes one adapter position of an expandable list. The constructor
 * and setValues write the same five fields, so a pooled instance can be reused for another
 * position.
 */
package com.zoho.creator.customviews.customrecyclerview.expandablerecycler

/**
 * Where an adapter position falls: its group, its index among the group's children (-1 for the
 * group row), the raw view type (1 group row, 2 child row) and the expanded group's span, if the
 * group is expanded. These objects are pooled and overwritten by setValues.
 */
class ExpandableItemPositionInfo(adapterPosition: Int, groupPosition: Int, childPosition: Int, rawViewType: Int, groupInfo: ExpandedGroupInfo?) {
    /**
     * The setters are private, so only setValues changes an instance after construction.
     */
    var adapterPosition = 0
        private set
    var groupPosition = 0
        private set
    var childPosition = 0
        private set
    var rawViewType = 0
        private set
    var groupInfo: ExpandedGroupInfo? = null
        private set

    init {
        setValues(adapterPosition, groupPosition, childPosition, rawViewType, groupInfo)
    }

    /**
     * Every field is overwritten, so a reused object keeps nothing from its previous position; the
     * values are not checked.
     */
    fun setValues(adapterPosition: Int, groupPosition: Int, childPosition: Int, rawViewType: Int, groupInfo: ExpandedGroupInfo?) {
        this.adapterPosition = adapterPosition
        this.groupPosition = groupPosition
        this.childPosition = childPosition
        this.rawViewType = rawViewType
        this.groupInfo = groupInfo
    }
}

/*
 * Describes a report column as a ZCField that also carries its search, sort and layout settings
 * for the report, and sub columns link back through parentZCColumn. Several properties have
 * JvmName-renamed accessors, so the explicit get and set functions below can keep the plain Java
 * names without a signature clash.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType

/**
 * A column of a report: the field it shows, with the search condition, sort order and layout
 * places the report gives it. Name and address columns have their parts as sub columns.
 */
class ZCColumn(fieldName: String, type: ZCFieldType, displayName: String) : ZCField(fieldName, type, displayName) {

    @get:JvmName("conditionProp")
    @set:JvmName("conditionProp")
    var condition: ZCCondition? = null
    /**
     * A null value, or any string other than the two coordinate formats, makes
     * isCoordinateDisplayFormat false.
     */
    var displayFormat: String? = null

    /** 1 ascending, 2 descending, 0 not sorted. */
    var sortValue = 0
    /**
     * Only the setter is renamed, because setSortOrderForGroupByAscending below would otherwise
     * clash with it.
     */
    @set:JvmName("sortOrderForGroupByAscendingProp")
    var sortOrderForGroupByAscending = true
    @set:JvmName("sortOrderForSortByAscendingProp")
    var sortOrderForSortByAscending = true
    var isRelatedField = false
    var isInQuickView = false
    var isInDetailView = false
    var isHiddenFromRecordListing = false
    @get:JvmName("parentZCColumnProp")
    var parentZCColumn: ZCColumn? = null
    /**
     * Empty for columns without parts; the list is filled in place, because the property itself
     * cannot be reassigned.
     */
    val subColumns: MutableList<ZCColumn> = ArrayList()

    /** The type values are searched as: a formula's result type, or a sub column's own type. */
    @get:JvmName("searchFieldTypeProp")
    var searchFieldType: ZCFieldType = type

    val isCoordinateDisplayFormat: Boolean
        get() = displayFormat == "SHOW_AS_DECIMAL_COORDINATES" || displayFormat == "SHOW_AS_DMS_COORDINATES"

    /**
     * Hands the check to ZCFieldType.isCompositeField with this column's type.
     */
    val isCompositeField: Boolean
        get() = ZCFieldType.isCompositeField(type)

    /**
     * Looks for "ss" in the time format: "HH:mm:ss" gives true and "HH:mm" gives false.
     */
    fun isShowSeconds(): Boolean {
        return getTimeFormat().contains("ss")
    }

    fun getSearchFieldType(): ZCFieldType {
        return searchFieldType
    }

    fun getCondition(): ZCCondition? {
        return condition
    }

    fun setCondition(condition: ZCCondition?) {
        this.condition = condition
    }

    fun getParentZCColumn(): ZCColumn? {
        return parentZCColumn
    }

    fun setSortOrderForGroupByAscending(sortOrderForGroupByAscending: Boolean) {
        this.sortOrderForGroupByAscending = sortOrderForGroupByAscending
    }

    fun setSortOrderForSortByAscending(sortOrderForSortByAscending: Boolean) {
        this.sortOrderForSortByAscending = sortOrderForSortByAscending
    }
}

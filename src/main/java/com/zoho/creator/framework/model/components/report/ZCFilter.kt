/*
 * Keeps one field's filter values in a private list that callers read through values and change
 * only with the add, remove and sort functions.
 */
package com.zoho.creator.framework.model.components.report

/**
 * The values a report can be filtered by for one field. A lookup field's values come a page at a
 * time; isSaturated tells that all have come. Values picked before they were fetched wait in
 * preselectedValuesNotLoaded.
 */
class ZCFilter(val filterLinkName: String, val filterName: String, val isLookupField: Boolean = false) {
    private val valueList = ArrayList<ZCFilterValue>()
    val preselectedValuesNotLoaded: MutableList<ZCFilterValue> = ArrayList()
    var isSaturated = false

    /**
     * Returns the list itself as read-only, so later changes show through it.
     */
    val values: List<ZCFilterValue>
        get() = valueList

    fun addMoreValues(values: List<ZCFilterValue>) {
        valueList.addAll(values)
    }

    fun removeValues(values: List<ZCFilterValue>) {
        // Matching uses equals, which ZCFilterValue does not override, so only the very objects
        // held are removed.
        valueList.removeAll(values.toSet())
    }

    /** Orders the values by what is shown, ignoring case. */
    fun sortValues() {
        valueList.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayValue })
    }
}

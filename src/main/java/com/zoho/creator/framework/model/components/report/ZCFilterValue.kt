/*
 * Pairs a value sent for filtering with its shown text and a selection flag.
 */
package com.zoho.creator.framework.model.components.report

/** One value a report can be filtered by. */
class ZCFilterValue(val value: String, val displayValue: String) {
    var isSelected = false
}

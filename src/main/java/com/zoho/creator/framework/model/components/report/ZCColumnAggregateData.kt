/*
 * Plain holder of a column's sum, average, minimum and maximum, all kept as text.
 */
package com.zoho.creator.framework.model.components.report

/** The totals of one column of a report: each is null when the report does not show it. */
class ZCColumnAggregateData(val fieldDisplayName: String) {
    var sum: String? = null
    var average: String? = null
    var minValue: String? = null
    var maxValue: String? = null
}

/*
 * Holds one group's header values, its records, the per-day records for calendars and optional
 * column totals.
 */
package com.zoho.creator.framework.model.components.report

import java.util.Date

/**
 * The records of a report that share the values of its group-by columns; calendar reports keep
 * them by day in eventRecordsMap.
 */
class ZCGroup(val groupHeaderValues: List<String>) {
    val groupRecords: MutableList<ZCRecord> = ArrayList()
    /**
     * LinkedHashMap keeps the days in the order they were added.
     */
    val eventRecordsMap: MutableMap<Date, MutableList<ZCRecord>> = LinkedHashMap()
    var aggregateDataList: List<ZCColumnAggregateData>? = null
}

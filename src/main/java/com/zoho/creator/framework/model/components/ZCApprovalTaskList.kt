/*
 * An immutable pair of a date and its approval tasks. The task list is kept as passed in, not
 * copied.
 */
package com.zoho.creator.framework.model.components

import java.util.Date

/** The approval tasks of one day, listed under that day's date. */
class ZCApprovalTaskList(private val timeStamp: Date, private val tasks: List<ZCApprovalTask>) {

    fun getTimeStamp(): Date {
        return timeStamp
    }

    fun getTasks(): List<ZCApprovalTask> {
        return tasks
    }
}

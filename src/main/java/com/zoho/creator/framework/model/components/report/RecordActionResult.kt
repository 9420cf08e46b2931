/*
 * Carries the outcome of a record action: an error flag, an optional message and the workflow
 * tasks to run.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.workflow.Task

class RecordActionResult {
	var isError 	: Boolean 		 = false
	var message 	: String? 		 = null
	var taskActions : List<Task>     = ArrayList<Task>( 1)

	fun setRecordId( id : Long) {}
}

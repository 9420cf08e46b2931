/*
 * Immutable holder for one approval task, tying a record and form within an application to its
 * submitter, timing, field values and status.
 */
package com.zoho.creator.framework.model.components

import java.util.ArrayList
import java.util.Date

class ZCApprovalTask(val recordId: String, val submitter: String, val hours: String, val displayName: String, val formLinkName: String, val fieldValues: ArrayList<String>, val timeStampDate: Date, val appLinkName: String, val appOwnerName: String, val status: Int, val approvalId: String)

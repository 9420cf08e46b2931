/*
 * Holds one entry of a record's approval history: when, by whom, the action taken and any
 * comments.
 */
package com.zoho.creator.framework.model.components.report

class ZCRecordApprovalHistory(val displayTime: String, val approvedBy: String,val displayPeriod: String,
                              val comments:String,actionIcon: String,submitterId: String,val action: String,firstLong: Long,secondLong: Long) {

}

/*
 * Immutable value holding a workspace's id, name, c6 flag, sequence number and row update time.
 */
package com.zoho.creator.a.localstorage.impl.db.user.model

data class WorkSpaceDetail(
        val id : String,
        val name : String,
        val isC6Workspace : Boolean,
        val sequenceNumber : Int,
        val rowDataUpdatedTime : Long
)

/*
 * Holds two optional workspaces and a workspace list that defaults to empty.
 */
package com.zoho.creator.framework.model

class WorkSpaceInfo(
    var myWorkSpace: ZCWorkSpace? = null,
    var defaultWorkSpace: ZCWorkSpace? = null,
    val workSpaceList: List<ZCWorkSpace> = arrayListOf()
)

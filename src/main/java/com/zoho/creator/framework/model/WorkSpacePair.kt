package com.zoho.creator.framework.model

/** The id and name of a workspace. */
class WorkSpacePair(val workSpaceId: String, val name: String)

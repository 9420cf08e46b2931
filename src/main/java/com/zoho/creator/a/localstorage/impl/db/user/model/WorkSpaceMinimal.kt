package com.zoho.creator.a.localstorage.impl.db.user.model

import androidx.room.ColumnInfo

/** A workspace's id and name (the owner name of its applications). */
data class WorkSpaceMinimal(
        @ColumnInfo(name = "id") val id: String,
        @ColumnInfo(name = "name") val name: String
)

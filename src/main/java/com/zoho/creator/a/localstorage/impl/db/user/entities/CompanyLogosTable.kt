package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The downloaded company logo file of a workspace. */
@Entity(tableName = "company_logos")
class CompanyLogosTable(
    @PrimaryKey @ColumnInfo(name = "workspace_id") val workspaceId: String,
    @ColumnInfo(name = "file_name") val fileName: String
)

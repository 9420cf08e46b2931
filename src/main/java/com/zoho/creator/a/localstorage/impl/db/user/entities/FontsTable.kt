package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A font of the applications' themes and its version. */
@Entity(tableName = "fonts")
class FontsTable(
    @PrimaryKey @ColumnInfo(name = "font_name") val fontName: String,
    @ColumnInfo(name = "font_version") val fontVersion: String,
    @ColumnInfo(name = "is_custom_font") val isCustomFont: Boolean
)

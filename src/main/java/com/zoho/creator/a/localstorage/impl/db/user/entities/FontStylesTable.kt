/*
 * Room entity keyed by font name and style, so a font holds one row per style. Deleting or
 * renaming the fonts row cascades here, and download_url may be null.
 */
package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/** Where one style (Regular, Bold, ...) of a font is downloaded from. */
@Entity(
    tableName = "font_styles",
    primaryKeys = ["font_name", "style"],
    foreignKeys = [ForeignKey(entity = FontsTable::class, parentColumns = ["font_name"], childColumns = ["font_name"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)]
)
class FontStylesTable(
    @ColumnInfo(name = "font_name") val fontName: String,
    @ColumnInfo(name = "style") val style: String,
    @ColumnInfo(name = "download_url") val downloadUrl: String?
)

/*
 * Room entity for one cached application. Each row is unique by application_id and also by the
 * pair of workspace and link name, and tied to its workspaces row by a cascading foreign key.
 * ZCAppDao lists these rows by sequence_number and drops those whose refresh time is older than a
 * run, filtered by zc_mobile_app_type.
 */
package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zoho.creator.framework.model.ZCEnvironment
import java.util.Date

/** One application of the app list cache, in its workspace. */
@Entity(
    tableName = "zc_applications",
    indices = [Index(value = ["workspace_id", "link_name"], unique = true)],
    foreignKeys = [ForeignKey(entity = WorkSpaceTable::class, parentColumns = ["id"], childColumns = ["workspace_id"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)]
)
/**
 * The Date and ZCEnvironment columns rely on type converters registered on the database. The
 * matching SQL stores them as INTEGER and TEXT.
 */
class ZCAppTable(
    @PrimaryKey @ColumnInfo(name = "application_id") val applicationId: String,
    @ColumnInfo(name = "workspace_id") val workSpaceId: String,
    @ColumnInfo(name = "link_name") val linkName: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "category") val category: Int,
    @ColumnInfo(name = "is_editable") val isEditable: Boolean,
    @ColumnInfo(name = "is_owner") val isOwner: Boolean,
    @ColumnInfo(name = "icon_type") val iconType: Int,
    @ColumnInfo(name = "icon_text") val iconText: String?,
    @ColumnInfo(name = "logo_preference") val logoPref: Int,
    @ColumnInfo(name = "icon_foreground_color") val iconForegroundColor: String?,
    @ColumnInfo(name = "icon_background_color") val iconBgColor: String?,
    @ColumnInfo(name = "creation_date") val creationDate: Date?,
    @ColumnInfo(name = "shared_group_name") val sharedGroupName: String?,
    @ColumnInfo(name = "date_format") val dateFormat: String?,
    @ColumnInfo(name = "timezone") val timeZone: String?,
    @ColumnInfo(name = "created_by") val createdBy: String?,
    @ColumnInfo(name = "current_environment") val currentEnvironment: ZCEnvironment,
    @ColumnInfo(name = "sequence_number") val sequenceNumber: Int
) {
    // Nullable, unlike the other numbers, so the column has no default.
    @ColumnInfo(name = "app_type")
    var appType: Int? = null

    // ZCAppDao.delete removes rows whose value is still below the run's start time. A row left at
    // -1 is removed by the first cleanup.
    @ColumnInfo(name = "row_data_updated_time", defaultValue = "-1")
    var rowDataUpdatedTime: Long = -1

    /** 1 for the applications of the app list. */
    @ColumnInfo(name = "zc_mobile_app_type", defaultValue = "0")
    var zcMobileAppType: Int = 0

    @ColumnInfo(name = "zc_mobile_app_status", defaultValue = "1")
    var zcMobileAppStatus: Int = 1
}

/*
 * Room entity keyed by id, with a unique index on name so no two rows share a name. The settable
 * fields start at the same defaults as their columns. Deleting or re-keying a row cascades to its
 * zc_applications rows.
 */
package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A workspace of the signed-in user, with the time its app list was last fetched. */
@Entity(tableName = "workspaces", indices = [Index(value = ["name"], unique = true)])
class WorkSpaceTable(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "name") val name: String
) {
    @ColumnInfo(name = "is_install_app", defaultValue = "0")
    var isInstallApp: Boolean = false

    /**
     * ZCAppDao's C5 queries compare this column with '0' to keep workspaces that are not C6.
     */
    @ColumnInfo(name = "is_c6_workspace", defaultValue = "0")
    var isC6Workspace: Boolean = false

    @ColumnInfo(name = "sequence_number", defaultValue = "-1")
    var sequenceNumber: Int = -1

    @ColumnInfo(name = "row_data_updated_time", defaultValue = "-1")
    var rowDataUpdatedTime: Long = -1

    @ColumnInfo(name = "app_list_cache_last_updated_time", defaultValue = "-1")
    var appListCacheLastUpdatedTime: Long = -1

    /** 2 when the workspace shows its company logo. */
    @ColumnInfo(name = "show_company_logo", defaultValue = "0")
    var showCompanyLogo: Int = 0
}

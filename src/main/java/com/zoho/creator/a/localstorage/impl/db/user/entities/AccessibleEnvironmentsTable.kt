/*
 * Room entity with one row per environment and application pair. The cascading foreign key on
 * app_id deletes these rows along with their zc_applications row, and follows a change of its
 * application_id.
 */
package com.zoho.creator.a.localstorage.impl.db.user.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.zoho.creator.framework.model.ZCEnvironment

/** An environment (production, stage, development) of an application that the user may open. */
@Entity(
    tableName = "accessible_app_environments",
    primaryKeys = ["environment", "app_id"],
    indices = [Index(value = ["app_id"])],
    foreignKeys = [ForeignKey(entity = ZCAppTable::class, parentColumns = ["application_id"], childColumns = ["app_id"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)]
)
class AccessibleEnvironmentsTable(
    @ColumnInfo(name = "environment") val environment: ZCEnvironment,
    @ColumnInfo(name = "app_id") val appId: String,
    @ColumnInfo(name = "sequence_number") val sequenceNumber: Int
) {
    /**
     * Stays -1 unless the four-argument constructor, or a later assignment, stores a refresh time.
     */
    @ColumnInfo(name = "row_data_updated_time", defaultValue = "-1")
    var rowDataUpdatedTime: Long = -1

    constructor(environment: ZCEnvironment, appId: String, sequenceNumber: Int, rowDataUpdatedTime: Long) :
            this(environment, appId, sequenceNumber) {
        this.rowDataUpdatedTime = rowDataUpdatedTime
    }
}

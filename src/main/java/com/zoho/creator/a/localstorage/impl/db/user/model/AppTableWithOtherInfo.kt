/*
 * Room query result that joins one ZCAppTable row and its embedded WorkSpaceMinimal columns with
 * every AccessibleEnvironmentsTable row whose app_id equals the app's application_id; Room loads
 * that list in a separate query.
 */
package com.zoho.creator.a.localstorage.impl.db.user.model

import androidx.room.Embedded
import androidx.room.Relation
import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable
import com.zoho.creator.a.localstorage.impl.db.user.entities.ZCAppTable

data class AppTableWithOtherInfo(
        @Embedded val appTable : ZCAppTable,
        @Relation(
                parentColumn = "application_id",
                entityColumn = "app_id"
        ) val accessibleInfo : List<AccessibleEnvironmentsTable>?,
        @Embedded val workSpace : WorkSpaceMinimal
)

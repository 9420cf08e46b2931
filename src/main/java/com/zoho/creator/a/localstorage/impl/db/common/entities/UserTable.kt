/*
 * Room entity for the users table, one row per user keyed by user_id, which maps the zuid
 * property. Constructor values hold the account profile, while the mutable properties hold
 * workspace ids, cache timestamps and the isC6Account flag that UserDao updates in place. equals,
 * hashCode and toString cover only the constructor values.
 */
package com.zoho.creator.a.localstorage.impl.db.common.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "users", primaryKeys = ["user_id"])
class UserTable(
    @ColumnInfo(name = "email")
    val email_id: String,
    @ColumnInfo(name = "user_id")
    val zuid: String,
    val full_name: String,
    val display_name: String,
    val gender: Int,
    val country: String?,
    val language: String?,
    val timezone: String?
) {

    @ColumnInfo(name = "default_workspace_id")
    var defaultWorkspaceId: String? = null

    @ColumnInfo(name = "my_workspace_id")
    var myWorkSpaceId: String? = null

    @ColumnInfo
    var workspaceListCacheLastUpdatedTime = -1L

    @ColumnInfo
    var rowDataUpdatedTime = -1L

    @ColumnInfo(name = "isC6Account")
    var isC6Account = false


    /**
     * Two objects with the same profile but different workspace ids, timestamps or isC6Account
     * compare equal, so equality cannot detect changes to those fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is UserTable) return false

        if (email_id != other.email_id) return false
        if (zuid != other.zuid) return false
        if (full_name != other.full_name) return false
        if (display_name != other.display_name) return false
        if (gender != other.gender) return false
        if (country != other.country) return false
        if (language != other.language) return false
        if (timezone != other.timezone) return false

        return true
    }

    /**
     * Combines exactly the fields equals compares, using 31 as multiplier and 0 for a null
     * country, language or timezone, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = email_id.hashCode()
        result = 31 * result + zuid.hashCode()
        result = 31 * result + full_name.hashCode()
        result = 31 * result + display_name.hashCode()
        result = 31 * result + gender
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (timezone?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "UserTable(email_id=$email_id, zuid=$zuid, full_name=$full_name, display_name=$display_name, gender=$gender, country=$country, language=$language, timezone=$timezone)"
    }
}

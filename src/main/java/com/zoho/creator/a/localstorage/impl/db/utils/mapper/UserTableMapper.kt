/*
 * Converts a ZOHOUser to a UserTable row and back, and maps a list of rows to users.
 */
package com.zoho.creator.a.localstorage.impl.db.utils.mapper

import com.zoho.creator.a.localstorage.impl.db.common.entities.UserTable
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.user.ZOHOUser

internal object UserTableMapper {

    fun convertZohoUser(zohoUser: ZOHOUser): UserTable {
        // Only the first entry of emailAddresses is stored, cast to String; a null zuId, fullName
        // or displayName fails its !! check with a NullPointerException.
        return UserTable(
            zohoUser.emailAddresses[0] as String,
            zohoUser.zuId!!,
            zohoUser.fullName!!,
            zohoUser.displayName!!,
            zohoUser.gender,
            zohoUser.country,
            zohoUser.language,
            zohoUser.timeZone
        )
    }

    @Throws(ZCException::class)
    fun convertUserTable(userTable: UserTable): ZOHOUser {
        val user = ZOHOUser(
            userTable.display_name,
            userTable.full_name,
            mutableListOf(userTable.email_id),
            "",
            userTable.zuid,
        )
        // These fields are set after construction; isC6Account and the two workspace ids are read
        // here although convertZohoUser never writes them.
        user.country = userTable.country
        user.language = userTable.language
        user.gender = userTable.gender
        user.timeZone = userTable.timezone
        user.isC6Account = userTable.isC6Account
        user.defaultWorkSpaceId = userTable.defaultWorkspaceId
        user.myWorkSpaceId = userTable.myWorkSpaceId
        return user
    }

    @Throws(ZCException::class)
    fun convertUserTableList(userList: List<UserTable>?): MutableList<ZOHOUser> {
        val list = arrayListOf<ZOHOUser>()
        // A null list gives an empty list rather than null, and an exception from any row ends the
        // whole call.
        userList?.forEach { userTable ->
            list.add(convertUserTable(userTable))
        }
        return list
    }


}

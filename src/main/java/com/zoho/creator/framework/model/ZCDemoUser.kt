/*
 * Extends the id-name pair with role and profile names, an admin flag and a demo user type, and
 * passes only id and name to the parent.
 */
package com.zoho.creator.framework.model

class ZCDemoUser(
    id: String,
    name: String,
    emailId: String,
    val roleName: String,
    roleId: String,
    val profileName: String,
    profileId: String, isAdmin: Boolean, generateOTP: Boolean, userType: ZCDemoUserType
) : ZCDemoUserIdNamePair(
    id, name
) {
    val isAdmin: Boolean
    val userType: ZCDemoUserType

    init {
        this.isAdmin = isAdmin
        this.userType = userType
    }
}

/*
 * Carries one workspace's id, name and two boolean flags as a plain value.
 */
package com.zoho.creator.a.localstorage.impl.db.user.model

data class AppListWorkSpaceInfo(
        val id: String,
        val name: String,
        val isInstallApp : Boolean,
        val isC6WorkSpace : Boolean
)

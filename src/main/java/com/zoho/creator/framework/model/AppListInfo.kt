/*
 * The JvmName-renamed property getters leave the plain Java names getAppList and
 * getDefaultWorkSpace free for the explicit functions below, so the two do not clash.
 */
package com.zoho.creator.framework.model

/** The applications of a workspace, with what the app list response says about the workspace. */
class AppListInfo(
    @get:JvmName("defaultWorkSpaceProp") val defaultWorkSpace: ZCWorkSpace?,
    val isSuperAdmin: Boolean,
    val isC6WorkSpace: Boolean,
    @get:JvmName("appListProp") val appList: List<ZCApplication>?
) {

    fun getAppList(): List<ZCApplication>? {
        return appList
    }

    fun getDefaultWorkSpace(): ZCWorkSpace? {
        return defaultWorkSpace
    }
}

/*
 * Groups the four local data sources for workspaces, the app list, font information and the user
 * behind one interface, so one implementation supplies all four together as read-only properties.
 */
package com.zoho.creator.framework.repository.datasource.local.implhelper

import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource

interface LocalDataSourceHelper {
    val workSpaceLocalDataSource: WorkSpaceLocalDataSource
    val zCAppLocalDataSource: ZCAppListLocalDataSource
    val fontInfoLocalDataSource: FontsInfoLocalDataSource
    val userLocalDataSource: UserLocalDataSource
}

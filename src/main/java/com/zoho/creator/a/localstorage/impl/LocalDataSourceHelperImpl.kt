/*
 * Supplies the local data sources, all backed by the same ZCDatabase.
 */
package com.zoho.creator.a.localstorage.impl

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.implhelper.LocalDataSourceHelper

class LocalDataSourceHelperImpl(
    private val database: ZCDatabase
) : LocalDataSourceHelper {

    /**
     * Each getter builds a new instance on every access, so callers should not expect the same
     * object twice.
     */
    override val userLocalDataSource: UserLocalDataSource
        get() = UserLocalDataSourceImpl(database)

    override val workSpaceLocalDataSource: WorkSpaceLocalDataSource
        get() = WorkSpaceLocalDataSourceImpl(database)

    override val zCAppLocalDataSource: ZCAppListLocalDataSource
        get() = ZCAppListLocalDataSourceImpl(database)

    override val fontInfoLocalDataSource: FontsInfoLocalDataSource
        get() = FontInfoLocalDataSourceImpl(database)
}

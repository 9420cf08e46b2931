package com.zoho.creator.a.localstorage.impl

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.implhelper.LocalDataSourceHelper

/**
 * Builds a new data source on every call; all of them share the one database passed in.
 */
class LocalDataSourceHelperImpl(
    private val database: ZCDatabase
) : LocalDataSourceHelper {

    override fun getUserLocalDataSource(): UserLocalDataSource {
        return UserLocalDataSourceImpl(database)
    }

    override fun getWorkSpaceLocalDataSource(): WorkSpaceLocalDataSource {
        return WorkSpaceLocalDataSourceImpl(database)
    }

    override fun getZCAppLocalDataSource(): ZCAppListLocalDataSource {
        return ZCAppListLocalDataSourceImpl(database)
    }

    override fun getFontInfoLocalDataSource(): FontsInfoLocalDataSource {
        return FontInfoLocalDataSourceImpl(database)
    }
}

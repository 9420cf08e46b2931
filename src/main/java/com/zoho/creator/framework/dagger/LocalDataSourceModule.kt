/*
 * Builds the local data sources that repositories use, taking each one from the helper reachable
 * through ZOHOCreator.recordDBHelper. The user and workspace providers fall back to in-memory
 * implementations when the helper or its source is absent, so they never return null. The app list
 * and font info providers have no fallback and return null in that case.
 */
package com.zoho.creator.framework.dagger

import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.repository.UserRepository
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource
import com.zoho.creator.framework.repository.datasource.local.implhelper.LocalDataSourceHelper
import com.zoho.creator.framework.repository.datasource.local.inmemory.UserInMemoryLocalDataSourceImpl
import com.zoho.creator.framework.repository.datasource.local.inmemory.WorkSpaceInMemoryLocalDataSourceImpl
import com.zoho.creator.framework.utils.ZOHOCreator

class LocalDataSourceModule {

    /**
     * Looked up again on every call, so a helper that appears later is used by the next provide
     * call.
     */
    private fun getLocalDataSourceHelper() : LocalDataSourceHelper? {
        return ZOHOCreator.recordDBHelper?.localDataSourceImplHelper
    }

    fun provideUserLocalDataSource() : UserLocalDataSource{
        return getLocalDataSourceHelper()?.userLocalDataSource ?: UserInMemoryLocalDataSourceImpl()
    }

    fun provideWorkSpaceLocalDataSource(userRepository: UserRepository) : WorkSpaceLocalDataSource{
        // The in-memory fallback is handed the user repository it is constructed with.
        return getLocalDataSourceHelper()?.workSpaceLocalDataSource ?: WorkSpaceInMemoryLocalDataSourceImpl(userRepository)
    }

    fun provideZCAppLocalDataSource() : ZCAppListLocalDataSource?{
        return getLocalDataSourceHelper()?.zCAppLocalDataSource
    }

    fun provideFontsInfoLocalDataSource() : FontsInfoLocalDataSource?{
        return getLocalDataSourceHelper()?.fontInfoLocalDataSource
    }
}

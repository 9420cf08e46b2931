/*
 * Constructs ZCAppListRepository from a remote and a local app-list data source, each taken from a
 * provider. create() stores the providers without resolving them. get() resolves both on each call
 * and passes them to newInstance().
 */
package com.zoho.creator.framework.repository;

import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource;
import com.zoho.creator.framework.repository.datasource.remote.ZCAppListRemoteDataSource;

import javax.inject.Provider;

public final class ZCAppListRepository_Factory implements Provider {

    private final Provider<ZCAppListRemoteDataSource> remoteDataSourceProvider;

    /**
     * In the component this comes from the module's ZCApp local source factory, which takes no
     * other dependency.
     */
    private final Provider<ZCAppListLocalDataSource> localDataSourceProvider;

    public ZCAppListRepository_Factory(
            Provider<ZCAppListRemoteDataSource> remoteDataSourceProvider,
            Provider<ZCAppListLocalDataSource> localDataSourceProvider) {
        this.remoteDataSourceProvider = remoteDataSourceProvider;
        this.localDataSourceProvider = localDataSourceProvider;
    }

    @Override
    public ZCAppListRepository get() {
        // The remote source is resolved before the local one, and each call builds a new
        // repository. Reuse across calls comes only from the component's DoubleCheck wrapper.
        return newInstance(remoteDataSourceProvider.get(), localDataSourceProvider.get());
    }

    public static ZCAppListRepository_Factory create(
            Provider<ZCAppListRemoteDataSource> remoteDataSourceProvider,
            Provider<ZCAppListLocalDataSource> localDataSourceProvider) {
        return new ZCAppListRepository_Factory(remoteDataSourceProvider, localDataSourceProvider);
    }
    public static ZCAppListRepository newInstance(ZCAppListRemoteDataSource remoteDataSource, ZCAppListLocalDataSource localDataSource) {
        return new ZCAppListRepository(remoteDataSource, localDataSource);
    }
}

/*
 * Constructs FontInfoRepository from a remote and a local fonts data source, each drawn from its
 * own provider. create() only stores the providers, and the sources are resolved when get() runs.
 * newInstance() builds the repository from sources that are already resolved.
 */
package com.zoho.creator.framework.repository;

import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource;
import com.zoho.creator.framework.repository.datasource.remote.FontsInfoRemoteDataSource;

import javax.inject.Provider;

public final class FontInfoRepository_Factory implements Provider {

    /**
     * In the component this is the fonts Impl factory, passed through a raw Provider cast.
     */
    private final Provider<FontsInfoRemoteDataSource> remoteDataSourceProvider;

    private final Provider<FontsInfoLocalDataSource> localDataSourceProvider;

    public FontInfoRepository_Factory(Provider<FontsInfoRemoteDataSource> remoteDataSourceProvider,
                                      Provider<FontsInfoLocalDataSource> localDataSourceProvider) {
        this.remoteDataSourceProvider = remoteDataSourceProvider;
        this.localDataSourceProvider = localDataSourceProvider;
    }

    @Override
    public FontInfoRepository get() {
        // No caching here: each get() resolves both sources and builds a new repository. A single
        // instance comes from the component's DoubleCheck wrapper.
        return newInstance(remoteDataSourceProvider.get(), localDataSourceProvider.get());
    }

    public static FontInfoRepository_Factory create(
            Provider<FontsInfoRemoteDataSource> remoteDataSourceProvider,
            Provider<FontsInfoLocalDataSource> localDataSourceProvider) {
        return new FontInfoRepository_Factory(remoteDataSourceProvider, localDataSourceProvider);
    }

    public static FontInfoRepository newInstance(FontsInfoRemoteDataSource remoteDataSource, FontsInfoLocalDataSource localDataSource) {
        return new FontInfoRepository(remoteDataSource, localDataSource);
    }
}

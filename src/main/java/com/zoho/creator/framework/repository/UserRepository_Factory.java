/*
 * Constructs UserRepository from a remote and a local user data source, each taken from a
 * provider. The sources are resolved only when get() runs. newInstance() does the construction
 * from ready sources.
 */
package com.zoho.creator.framework.repository;

import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource;
import com.zoho.creator.framework.repository.datasource.remote.UserRemoteDataSource;

import javax.inject.Provider;

public final class UserRepository_Factory implements Provider {

    private final Provider<UserRemoteDataSource> remoteDataSourceProvider;

    private final Provider<UserLocalDataSource> localDataSourceProvider;

    public UserRepository_Factory(Provider<UserRemoteDataSource> remoteDataSourceProvider,
            Provider<UserLocalDataSource> localDataSourceProvider) {
        this.remoteDataSourceProvider = remoteDataSourceProvider;
        this.localDataSourceProvider = localDataSourceProvider;
    }

    @Override
    public UserRepository get() {
        // Java evaluates arguments left to right, so the remote source is created before the local
        // one. A failure in the local provider, such as the module's null check, therefore
        // surfaces after the remote source already exists.
        return newInstance(remoteDataSourceProvider.get(), localDataSourceProvider.get());
    }

    public static UserRepository_Factory create(
            Provider<UserRemoteDataSource> remoteDataSourceProvider,
            Provider<UserLocalDataSource> localDataSourceProvider) {
        return new UserRepository_Factory(remoteDataSourceProvider, localDataSourceProvider);
    }

    public static UserRepository newInstance(UserRemoteDataSource remoteDataSource, UserLocalDataSource localDataSource) {
        return new UserRepository(remoteDataSource, localDataSource);
    }
}

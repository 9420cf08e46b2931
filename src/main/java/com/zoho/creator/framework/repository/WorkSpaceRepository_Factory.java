/*
 * Constructs WorkSpaceRepository from a remote and a local workspace data source, each taken from
 * a provider. create() only stores the providers. get() resolves them and passes them to
 * newInstance(), which calls the constructor.
 */
package com.zoho.creator.framework.repository;

import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource;
import com.zoho.creator.framework.repository.datasource.remote.WorkSpaceRemoteDataSource;

import javax.inject.Provider;

public final class WorkSpaceRepository_Factory implements Provider {

    private final Provider<WorkSpaceRemoteDataSource> remoteDataSourceProvider;

    /**
     * In the component this is the module factory that needs a UserRepository to build the local
     * source.
     */
    private final Provider<WorkSpaceLocalDataSource> localDataSourceProvider;

    public WorkSpaceRepository_Factory(
            Provider<WorkSpaceRemoteDataSource> remoteDataSourceProvider,
            Provider<WorkSpaceLocalDataSource> localDataSourceProvider) {
        this.remoteDataSourceProvider = remoteDataSourceProvider;
        this.localDataSourceProvider = localDataSourceProvider;
    }

    @Override
    public WorkSpaceRepository get() {
        // Resolving the local source here runs the module factory, which in turn asks the user
        // repository provider. If no UserRepository is cached yet, calling get() builds one as a
        // side effect.
        return newInstance(remoteDataSourceProvider.get(), localDataSourceProvider.get());
    }

    public static WorkSpaceRepository_Factory create(
            Provider<WorkSpaceRemoteDataSource> remoteDataSourceProvider,
            Provider<WorkSpaceLocalDataSource> localDataSourceProvider) {
        return new WorkSpaceRepository_Factory(remoteDataSourceProvider, localDataSourceProvider);
    }

    public static WorkSpaceRepository newInstance(WorkSpaceRemoteDataSource remoteDataSource, WorkSpaceLocalDataSource localDataSource) {
        return new WorkSpaceRepository(remoteDataSource, localDataSource);
    }
}

/*
 * Adapts the module's workspace local data source method to a Provider that also depends on a
 * UserRepository. get() first pulls a UserRepository from the supplied provider, then hands it to
 * the module method. The static helper rejects a null result.
 */
package com.zoho.creator.framework.dagger;

import com.zoho.creator.framework.repository.UserRepository;
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalDataSourceModule_ProvideWorkSpaceLocalDataSourceFactory
        implements Provider {

    private final LocalDataSourceModule module;

    /**
     * In the component this is the DoubleCheck-wrapped provider, so the same UserRepository is
     * passed on every call.
     */
    private final Provider<UserRepository> userRepositoryProvider;

    public LocalDataSourceModule_ProvideWorkSpaceLocalDataSourceFactory(
            LocalDataSourceModule module, Provider<UserRepository> userRepositoryProvider) {
        this.module = module;
        this.userRepositoryProvider = userRepositoryProvider;
    }

    @Override
    public WorkSpaceLocalDataSource get() {
        // The UserRepository is resolved on every get(). If none is cached yet, building a
        // workspace source first builds the user repository along with its remote and local
        // sources.
        return provideWorkSpaceLocalDataSource(module, userRepositoryProvider.get());
    }

    public static LocalDataSourceModule_ProvideWorkSpaceLocalDataSourceFactory create(
            LocalDataSourceModule module, Provider<UserRepository> userRepositoryProvider) {
        return new LocalDataSourceModule_ProvideWorkSpaceLocalDataSourceFactory(module,
                userRepositoryProvider);
    }

    public static WorkSpaceLocalDataSource provideWorkSpaceLocalDataSource(
            LocalDataSourceModule module, UserRepository userRepository) {
        WorkSpaceLocalDataSource workSpaceLocalDataSourceImpl = module
                .provideWorkSpaceLocalDataSource(userRepository);
        // A null from the module throws NullPointerException here instead of reaching
        // WorkSpaceRepository.
        Preconditions.checkNotNullFromProvides(workSpaceLocalDataSourceImpl);
        return workSpaceLocalDataSourceImpl;
    }
}

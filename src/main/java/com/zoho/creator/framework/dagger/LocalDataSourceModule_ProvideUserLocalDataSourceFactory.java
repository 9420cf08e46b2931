/*
 * Adapts LocalDataSourceModule.provideUserLocalDataSource() to a Provider. get() delegates to the
 * static helper, which calls the module and rejects a null result.
 */
package com.zoho.creator.framework.dagger;

import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalDataSourceModule_ProvideUserLocalDataSourceFactory implements Provider {

    private final LocalDataSourceModule module;

    public LocalDataSourceModule_ProvideUserLocalDataSourceFactory(LocalDataSourceModule module) {
        this.module = module;
    }

    @Override
    public UserLocalDataSource get() {
        // No caching here: every get() calls the module method again.
        return provideUserLocalDataSource(module);
    }

    public static LocalDataSourceModule_ProvideUserLocalDataSourceFactory create(
            LocalDataSourceModule module) {
        return new LocalDataSourceModule_ProvideUserLocalDataSourceFactory(module);
    }

    public static UserLocalDataSource provideUserLocalDataSource(LocalDataSourceModule module) {
        UserLocalDataSource userLocalDataSourceImpl = module.provideUserLocalDataSource();
        // This Dagger check throws NullPointerException if the module returns null, so a missing
        // local source fails here rather than later inside UserRepository.
        Preconditions.checkNotNullFromProvides(userLocalDataSourceImpl);
        return userLocalDataSourceImpl;
    }
}

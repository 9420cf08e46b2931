/*
 * Supplies ZCAppListLocalDataSource through javax.inject.Provider by passing each get() on to
 * LocalDataSourceModule.provideZCAppLocalDataSource. The factory keeps only the module it was
 * built with. create and the constructor do the same thing, and the static provide method reaches
 * the module's value without a factory instance.
 */
package com.zoho.creator.framework.dagger;

import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource;

import javax.inject.Provider;

public final class LocalDataSourceModule_ProvideZCAppLocalDataSourceFactory implements Provider<ZCAppListLocalDataSource> {

    private final LocalDataSourceModule module;

    public LocalDataSourceModule_ProvideZCAppLocalDataSourceFactory(LocalDataSourceModule module) {
        this.module = module;
    }

    @Override
    public ZCAppListLocalDataSource get() {
        // Nothing is cached here: each call asks the module again, so whether instances are shared
        // is up to the module.
        return provideZCAppLocalDataSource(module);
    }

    public static LocalDataSourceModule_ProvideZCAppLocalDataSourceFactory create(LocalDataSourceModule module) {
        return new LocalDataSourceModule_ProvideZCAppLocalDataSourceFactory(module);
    }

    /**
     * The module gives null when no records database is registered; the repository then works
     * from the network alone, so null is passed on.
     */
    public static ZCAppListLocalDataSource provideZCAppLocalDataSource(LocalDataSourceModule module) {
        return module.provideZCAppLocalDataSource();
    }
}

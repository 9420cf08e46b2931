/*
 * Supplies FontsInfoLocalDataSource through javax.inject.Provider by passing each get() on to
 * LocalDataSourceModule.provideFontsInfoLocalDataSource. The factory keeps only the module it was
 * built with. create and the constructor do the same thing, and the static provide method reaches
 * the module's value without a factory instance.
 */
package com.zoho.creator.framework.dagger;

import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource;

import javax.inject.Provider;

public final class LocalDataSourceModule_ProvideFontsInfoLocalDataSourceFactory implements Provider<FontsInfoLocalDataSource> {

    private final LocalDataSourceModule module;

    public LocalDataSourceModule_ProvideFontsInfoLocalDataSourceFactory(LocalDataSourceModule module) {
        this.module = module;
    }

    @Override
    public FontsInfoLocalDataSource get() {
        // Nothing is cached here: each call asks the module again, so whether instances are shared
        // is up to the module.
        return provideFontsInfoLocalDataSource(module);
    }

    public static LocalDataSourceModule_ProvideFontsInfoLocalDataSourceFactory create(LocalDataSourceModule module) {
        return new LocalDataSourceModule_ProvideFontsInfoLocalDataSourceFactory(module);
    }

    /**
     * The module gives null when no records database is registered; the repository then works
     * from the network alone, so null is passed on.
     */
    public static FontsInfoLocalDataSource provideFontsInfoLocalDataSource(LocalDataSourceModule module) {
        return module.provideFontsInfoLocalDataSource();
    }
}

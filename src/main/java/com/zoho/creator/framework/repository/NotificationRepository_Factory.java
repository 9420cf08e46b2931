/*
 * Builds NotificationRepository from one remote data source drawn from a provider. Unlike the
 * other repository factories, it takes no local source.
 */
package com.zoho.creator.framework.repository;

import com.zoho.creator.framework.repository.datasource.remote.NotificationRemoteDataSource;

import javax.inject.Provider;

public final class NotificationRepository_Factory implements Provider {

    private final Provider<NotificationRemoteDataSource> remoteDataSourceProvider;

    public NotificationRepository_Factory(
            Provider<NotificationRemoteDataSource> remoteDataSourceProvider) {
        this.remoteDataSourceProvider = remoteDataSourceProvider;
    }

    @Override
    public NotificationRepository get() {
        // Each call resolves the remote source and creates a new repository. Single-instance
        // behaviour comes only from the DoubleCheck wrapper in the component.
        return newInstance(remoteDataSourceProvider.get());
    }

    public static NotificationRepository_Factory create(
            Provider<NotificationRemoteDataSource> remoteDataSourceProvider) {
        return new NotificationRepository_Factory(remoteDataSourceProvider);
    }

    public static NotificationRepository newInstance(
            NotificationRemoteDataSource remoteDataSource) {
        return new NotificationRepository(remoteDataSource);
    }
}

/*
 * Builds the application's dependency graph by hand: create() runs Builder.build(), which supplies
 * a LocalDataSourceModule and passes it to AppComponentImpl. The implementation's initialize()
 * chains factory providers so each repository gets a remote data source from its Impl factory and,
 * except for notifications, a local data source from the one shared module. Every repository
 * provider is wrapped in DoubleCheck, so each getter returns the same instance within one
 * component. The workspace local source is built from that same cached UserRepository.
 */
package com.zoho.creator.framework.dagger;

import com.zoho.creator.framework.repository.FontInfoRepository;
import com.zoho.creator.framework.repository.FontInfoRepository_Factory;
import com.zoho.creator.framework.repository.NotificationRepository;
import com.zoho.creator.framework.repository.NotificationRepository_Factory;
import com.zoho.creator.framework.repository.UserRepository;
import com.zoho.creator.framework.repository.UserRepository_Factory;
import com.zoho.creator.framework.repository.WorkSpaceRepository;
import com.zoho.creator.framework.repository.WorkSpaceRepository_Factory;
import com.zoho.creator.framework.repository.ZCAppListRepository;
import com.zoho.creator.framework.repository.ZCAppListRepository_Factory;
import com.zoho.creator.framework.repository.datasource.local.FontsInfoLocalDataSource;
import com.zoho.creator.framework.repository.datasource.local.UserLocalDataSource;
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource;
import com.zoho.creator.framework.repository.datasource.local.ZCAppListLocalDataSource;
import com.zoho.creator.framework.repository.datasource.remote.impl.FontsInfoRemoteDataSourceImpl_Factory;
import com.zoho.creator.framework.repository.datasource.remote.impl.NotificationRemoteDataSourceImpl_Factory;
import com.zoho.creator.framework.repository.datasource.remote.impl.UserRemoteDataSourceImpl_Factory;
import com.zoho.creator.framework.repository.datasource.remote.impl.WorkSpaceRemoteDataSourceImpl_Factory;
import com.zoho.creator.framework.repository.datasource.remote.impl.ZCAppListRemoteDataSourceImpl_Factory;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class DaggerAppComponent {

    /**
     * Each call makes a new Builder and a new AppComponentImpl with fresh providers, so
     * repositories are shared only within one returned component, never across two create() calls.
     */
    public static AppComponent create() {
        return new Builder().build();
    }

    public static final class Builder {

        public AppComponent build() {
            // A null module means none was supplied, so a default one is created here and the
            // factories below never receive null.
            if (this.localDataSourceModule == null) {
                this.localDataSourceModule = new LocalDataSourceModule();
            }
            return new AppComponentImpl(localDataSourceModule);
        }


        private Builder() {
        }

        private LocalDataSourceModule localDataSourceModule;
    }

    /**
     * Holds one provider per binding; the fields are filled once by initialize() from the
     * constructor and are not reassigned afterwards.
     */
    private static final class AppComponentImpl implements AppComponent {

        /**
         * The local data source providers are unscoped: each get() calls the module method again.
         * Only the matching repository factory reads each one, and that factory sits behind
         * DoubleCheck, so each local source is built once per component.
         */
        private Provider<UserLocalDataSource> provideUserLocalDataSourceProvider;

        /**
         * DoubleCheck wrapper: the first get() builds the UserRepository and later calls return
         * that instance, including the call made when the workspace local source is built.
         */
        private Provider<UserRepository> userRepositoryProvider;

        private Provider<WorkSpaceLocalDataSource> provideWorkSpaceLocalDataSourceProvider;

        private Provider<WorkSpaceRepository> workSpaceRepositoryProvider;

        private Provider<ZCAppListLocalDataSource> provideZCAppLocalDataSourceProvider;

        private Provider<ZCAppListRepository> zCAppListRepositoryProvider;

        private Provider<NotificationRepository> notificationRepositoryProvider;

        private Provider<FontsInfoLocalDataSource> provideFontsInfoLocalDataSourceProvider;

        private Provider<FontInfoRepository> fontInfoRepositoryProvider;

        private AppComponentImpl(LocalDataSourceModule localDataSourceModuleParam) {


            initialize(localDataSourceModuleParam);

        }

        /**
         * Order matters here: each create() copies the current value of the provider fields passed
         * to it. If the workspace local source wiring ran before userRepositoryProvider was
         * assigned, it would capture null.
         */
        private void initialize(final LocalDataSourceModule localDataSourceModuleParam) {
            this.provideUserLocalDataSourceProvider = LocalDataSourceModule_ProvideUserLocalDataSourceFactory.create(localDataSourceModuleParam);
            // The raw Provider cast lets the Impl factory stand where a provider of the remote
            // data source interface is expected. DoubleCheck makes this repository a single
            // instance per component.
            this.userRepositoryProvider = DoubleCheck.provider(UserRepository_Factory.create((Provider) UserRemoteDataSourceImpl_Factory.create(), provideUserLocalDataSourceProvider));
            // Receives the cached userRepositoryProvider rather than a new factory, so the
            // workspace local data is tied to the same UserRepository that getUserRepository()
            // returns.
            this.provideWorkSpaceLocalDataSourceProvider = LocalDataSourceModule_ProvideWorkSpaceLocalDataSourceFactory.create(localDataSourceModuleParam, userRepositoryProvider);
            this.workSpaceRepositoryProvider = DoubleCheck.provider(WorkSpaceRepository_Factory.create((Provider) WorkSpaceRemoteDataSourceImpl_Factory.create(), this.provideWorkSpaceLocalDataSourceProvider));
            this.provideZCAppLocalDataSourceProvider = LocalDataSourceModule_ProvideZCAppLocalDataSourceFactory.create(localDataSourceModuleParam);
            this.zCAppListRepositoryProvider = DoubleCheck.provider(ZCAppListRepository_Factory.create((Provider) ZCAppListRemoteDataSourceImpl_Factory.create(), this.provideZCAppLocalDataSourceProvider));
            // Notifications have no local data source, so only the remote provider is wired.
            this.notificationRepositoryProvider = DoubleCheck.provider(NotificationRepository_Factory.create((Provider) NotificationRemoteDataSourceImpl_Factory.create()));
            this.provideFontsInfoLocalDataSourceProvider = LocalDataSourceModule_ProvideFontsInfoLocalDataSourceFactory.create(localDataSourceModuleParam);
            this.fontInfoRepositoryProvider = DoubleCheck.provider(FontInfoRepository_Factory.create((Provider) FontsInfoRemoteDataSourceImpl_Factory.create(), this.provideFontsInfoLocalDataSourceProvider));
        }

        @Override
        public UserRepository getUserRepository() {
            // On the first call the DoubleCheck wrapper builds the repository and its sources;
            // every later call returns the cached instance. The other getters below behave the
            // same way.
            return this.userRepositoryProvider.get();
        }

        @Override
        public WorkSpaceRepository getWorkSpaceRepository() {
            return this.workSpaceRepositoryProvider.get();
        }

        @Override
        public ZCAppListRepository getZCAppRepository() {
            return this.zCAppListRepositoryProvider.get();
        }

        @Override
        public NotificationRepository getNotificationRepository() {
            return this.notificationRepositoryProvider.get();
        }

        @Override
        public FontInfoRepository getFontInfoRepository() {
            return this.fontInfoRepositoryProvider.get();
        }
    }
}

/*
 * Provides ZCAppListRemoteDataSourceImpl to injection code. get() calls newInstance() and returns
 * a new object each time, and create() supplies the one shared factory.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl;

import javax.inject.Provider;

public final class ZCAppListRemoteDataSourceImpl_Factory implements Provider<ZCAppListRemoteDataSourceImpl> {
  @Override
  public ZCAppListRemoteDataSourceImpl get() {
    return newInstance();
  }

  public static ZCAppListRemoteDataSourceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ZCAppListRemoteDataSourceImpl newInstance() {
    return new ZCAppListRemoteDataSourceImpl();
  }

  private static final class InstanceHolder {
    /**
     * This shared factory exists only after create() first references the holder, and class
     * initialization keeps it to a single instance.
     */
    private static final ZCAppListRemoteDataSourceImpl_Factory INSTANCE = new ZCAppListRemoteDataSourceImpl_Factory();
  }
}

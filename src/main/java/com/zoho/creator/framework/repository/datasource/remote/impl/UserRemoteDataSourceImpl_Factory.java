/*
 * Provides UserRemoteDataSourceImpl through javax.inject. get() constructs a fresh object on each
 * call via newInstance(), and create() always returns the same factory.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl;

import javax.inject.Provider;

public final class UserRemoteDataSourceImpl_Factory implements Provider<UserRemoteDataSourceImpl> {
  @Override
  public UserRemoteDataSourceImpl get() {
    return newInstance();
  }

  public static UserRemoteDataSourceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserRemoteDataSourceImpl newInstance() {
    return new UserRemoteDataSourceImpl();
  }

  private static final class InstanceHolder {
    /**
     * The factory is built lazily and exactly once, when create() first loads this holder class.
     */
    private static final UserRemoteDataSourceImpl_Factory INSTANCE = new UserRemoteDataSourceImpl_Factory();
  }
}

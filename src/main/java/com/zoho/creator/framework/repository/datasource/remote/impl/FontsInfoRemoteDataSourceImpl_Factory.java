/*
 * Supplies FontsInfoRemoteDataSourceImpl objects to javax.inject consumers. Each get() call builds
 * a new instance through newInstance(), and create() returns one shared factory.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl;

import javax.inject.Provider;

public final class FontsInfoRemoteDataSourceImpl_Factory implements Provider<FontsInfoRemoteDataSourceImpl> {
  @Override
  public FontsInfoRemoteDataSourceImpl get() {
    return newInstance();
  }

  public static FontsInfoRemoteDataSourceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FontsInfoRemoteDataSourceImpl newInstance() {
    return new FontsInfoRemoteDataSourceImpl();
  }

  private static final class InstanceHolder {
    /**
     * The holder class builds the shared factory on the first create() call, and class
     * initialization guarantees it is built only once.
     */
    private static final FontsInfoRemoteDataSourceImpl_Factory INSTANCE = new FontsInfoRemoteDataSourceImpl_Factory();
  }
}

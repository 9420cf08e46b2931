/*
 * Provider for WorkSpaceRemoteDataSourceImpl. get() delegates to newInstance(), so consumers never
 * share an instance, and create() hands out a single factory object.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl;

import javax.inject.Provider;

public final class WorkSpaceRemoteDataSourceImpl_Factory implements Provider<WorkSpaceRemoteDataSourceImpl> {
  @Override
  public WorkSpaceRemoteDataSourceImpl get() {
    return newInstance();
  }

  public static WorkSpaceRemoteDataSourceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WorkSpaceRemoteDataSourceImpl newInstance() {
    return new WorkSpaceRemoteDataSourceImpl();
  }

  private static final class InstanceHolder {
    /**
     * The holder idiom gives create() one lazily built factory. The JVM initializes this class
     * only once, on first access, so the construction is thread-safe.
     */
    private static final WorkSpaceRemoteDataSourceImpl_Factory INSTANCE = new WorkSpaceRemoteDataSourceImpl_Factory();
  }
}

/*
 * Acts as the javax.inject Provider for NotificationRemoteDataSourceImpl. get() goes through
 * newInstance(), so every call returns a separate instance, and create() reuses one factory.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl;

import javax.inject.Provider;

public final class NotificationRemoteDataSourceImpl_Factory implements Provider<NotificationRemoteDataSourceImpl> {
  @Override
  public NotificationRemoteDataSourceImpl get() {
    return newInstance();
  }

  public static NotificationRemoteDataSourceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NotificationRemoteDataSourceImpl newInstance() {
    return new NotificationRemoteDataSourceImpl();
  }

  private static final class InstanceHolder {
    /**
     * Nesting this in a holder class delays construction until create() first runs. JVM class
     * loading then makes that single construction thread-safe.
     */
    private static final NotificationRemoteDataSourceImpl_Factory INSTANCE = new NotificationRemoteDataSourceImpl_Factory();
  }
}

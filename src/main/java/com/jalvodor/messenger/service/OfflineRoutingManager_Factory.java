/*
 * Supplies OfflineRoutingManager objects. create() stores a Context provider and a
 * MapStorageManager provider. Each get() resolves both and hands them to newInstance, which calls
 * the constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineRoutingManager_Factory implements Factory<OfflineRoutingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> storageManagerProvider;

  private OfflineRoutingManager_Factory(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    this.contextProvider = contextProvider;
    this.storageManagerProvider = storageManagerProvider;
  }

  @Override
  public OfflineRoutingManager get() {
    // The storage manager is fetched from its provider on every call, so this factory never holds
    // one itself. Each call returns a new routing manager.
    return newInstance(contextProvider.get(), storageManagerProvider.get());
  }

  public static OfflineRoutingManager_Factory create(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    return new OfflineRoutingManager_Factory(contextProvider, storageManagerProvider);
  }

  public static OfflineRoutingManager newInstance(Context context, MapStorageManager storageManager) {
    return new OfflineRoutingManager(context, storageManager);
  }
}

/*
 * Supplies OfflineStreetDatabase objects. create() keeps providers for a Context and a
 * MapStorageManager. Each get() resolves both and passes them to newInstance, which runs the
 * constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineStreetDatabase_Factory implements Factory<OfflineStreetDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> storageManagerProvider;

  private OfflineStreetDatabase_Factory(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    this.contextProvider = contextProvider;
    this.storageManagerProvider = storageManagerProvider;
  }

  @Override
  public OfflineStreetDatabase get() {
    // Both dependencies are resolved at call time, Context first. Every call builds a new street
    // database rather than reusing an earlier one.
    return newInstance(contextProvider.get(), storageManagerProvider.get());
  }

  public static OfflineStreetDatabase_Factory create(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    return new OfflineStreetDatabase_Factory(contextProvider, storageManagerProvider);
  }

  public static OfflineStreetDatabase newInstance(Context context,
      MapStorageManager storageManager) {
    return new OfflineStreetDatabase(context, storageManager);
  }
}

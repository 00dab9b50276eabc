/*
 * Supplies MapPOIDatabase objects through Dagger's Factory interface. create() stores a Context
 * provider and a MapStorageManager provider. Each get() resolves both and passes them to
 * newInstance, which runs the constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MapPOIDatabase_Factory implements Factory<MapPOIDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> storageManagerProvider;

  private MapPOIDatabase_Factory(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    this.contextProvider = contextProvider;
    this.storageManagerProvider = storageManagerProvider;
  }

  @Override
  public MapPOIDatabase get() {
    // The Context provider is resolved before the storage manager provider, in argument order, and
    // each call builds a new database object.
    return newInstance(contextProvider.get(), storageManagerProvider.get());
  }

  public static MapPOIDatabase_Factory create(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider) {
    return new MapPOIDatabase_Factory(contextProvider, storageManagerProvider);
  }

  public static MapPOIDatabase newInstance(Context context, MapStorageManager storageManager) {
    return new MapPOIDatabase(context, storageManager);
  }
}

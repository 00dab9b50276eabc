/*
 * Builds MapStorageManager objects for Dagger. create() stores a Context provider, and each get()
 * resolves it and passes it to newInstance. newInstance calls the constructor, so every get()
 * yields a new manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MapStorageManager_Factory implements Factory<MapStorageManager> {
  private final Provider<Context> contextProvider;

  private MapStorageManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MapStorageManager get() {
    // The Context is looked up on each call rather than held by the factory.
    return newInstance(contextProvider.get());
  }

  public static MapStorageManager_Factory create(Provider<Context> contextProvider) {
    return new MapStorageManager_Factory(contextProvider);
  }

  public static MapStorageManager newInstance(Context context) {
    return new MapStorageManager(context);
  }
}

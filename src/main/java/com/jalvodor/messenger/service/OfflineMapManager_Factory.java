/*
 * Assembles an OfflineMapManager from five dependencies: a Context, a MapStorageManager, a
 * MapPOIDatabase, an OfflineRoutingManager and an OfflineStreetDatabase. create() stores a
 * provider for each, and get() resolves all five and passes them to newInstance, which runs the
 * constructor. The POI, street and routing factories in this package each take a MapStorageManager
 * too. Whether they share one with this manager depends on how the providers are bound.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineMapManager_Factory implements Factory<OfflineMapManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> storageManagerProvider;

  private final Provider<MapPOIDatabase> poiDatabaseProvider;

  private final Provider<OfflineRoutingManager> offlineRoutingManagerProvider;

  private final Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider;

  private OfflineMapManager_Factory(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider,
      Provider<MapPOIDatabase> poiDatabaseProvider,
      Provider<OfflineRoutingManager> offlineRoutingManagerProvider,
      Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    this.contextProvider = contextProvider;
    this.storageManagerProvider = storageManagerProvider;
    this.poiDatabaseProvider = poiDatabaseProvider;
    this.offlineRoutingManagerProvider = offlineRoutingManagerProvider;
    this.offlineStreetDatabaseProvider = offlineStreetDatabaseProvider;
  }

  @Override
  public OfflineMapManager get() {
    // Providers are resolved from left to right in constructor order, and a new manager is built
    // on each call.
    return newInstance(contextProvider.get(), storageManagerProvider.get(), poiDatabaseProvider.get(), offlineRoutingManagerProvider.get(), offlineStreetDatabaseProvider.get());
  }

  public static OfflineMapManager_Factory create(Provider<Context> contextProvider,
      Provider<MapStorageManager> storageManagerProvider,
      Provider<MapPOIDatabase> poiDatabaseProvider,
      Provider<OfflineRoutingManager> offlineRoutingManagerProvider,
      Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    return new OfflineMapManager_Factory(contextProvider, storageManagerProvider, poiDatabaseProvider, offlineRoutingManagerProvider, offlineStreetDatabaseProvider);
  }

  /**
   * The argument order mirrors the constructor, and the distinct parameter types keep callers from
   * swapping arguments.
   */
  public static OfflineMapManager newInstance(Context context, MapStorageManager storageManager,
      MapPOIDatabase poiDatabase, OfflineRoutingManager offlineRoutingManager,
      OfflineStreetDatabase offlineStreetDatabase) {
    return new OfflineMapManager(context, storageManager, poiDatabase, offlineRoutingManager, offlineStreetDatabase);
  }
}

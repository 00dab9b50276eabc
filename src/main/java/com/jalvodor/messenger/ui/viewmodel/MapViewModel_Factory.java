/*
 * Builds MapViewModel for Dagger from five providers: a Context plus OfflineMapManager,
 * MapPOIDatabase, OfflineRoutingManager and OfflineStreetDatabase. get() resolves all five and
 * passes them through newInstance() to the constructor, creating a new MapViewModel on every call.
 */
package com.jalvodor.messenger.ui.viewmodel;

import android.content.Context;

import com.jalvodor.messenger.service.MapPOIDatabase;
import com.jalvodor.messenger.service.OfflineMapManager;
import com.jalvodor.messenger.service.OfflineRoutingManager;
import com.jalvodor.messenger.service.OfflineStreetDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<OfflineMapManager> offlineMapManagerProvider;

  /**
   * This field is named poiDatabase rather than after its type, MapPOIDatabase; the same name runs
   * through create(), the constructor and newInstance().
   */
  private final Provider<MapPOIDatabase> poiDatabaseProvider;

  private final Provider<OfflineRoutingManager> offlineRoutingManagerProvider;

  private final Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider;

  private MapViewModel_Factory(Provider<Context> contextProvider,
      Provider<OfflineMapManager> offlineMapManagerProvider,
      Provider<MapPOIDatabase> poiDatabaseProvider,
      Provider<OfflineRoutingManager> offlineRoutingManagerProvider,
      Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    this.contextProvider = contextProvider;
    this.offlineMapManagerProvider = offlineMapManagerProvider;
    this.poiDatabaseProvider = poiDatabaseProvider;
    this.offlineRoutingManagerProvider = offlineRoutingManagerProvider;
    this.offlineStreetDatabaseProvider = offlineStreetDatabaseProvider;
  }

  /**
   * Providers are called in constructor order. All five types differ, so a misordered argument
   * would fail to compile rather than wire in the wrong object.
   */
  @Override
  public MapViewModel get() {
    return newInstance(contextProvider.get(), offlineMapManagerProvider.get(), poiDatabaseProvider.get(), offlineRoutingManagerProvider.get(), offlineStreetDatabaseProvider.get());
  }

  /**
   * This is the only way to obtain the factory. Providers are kept as given and used only when
   * get() runs, so a null provider fails there.
   */
  public static MapViewModel_Factory create(Provider<Context> contextProvider,
      Provider<OfflineMapManager> offlineMapManagerProvider,
      Provider<MapPOIDatabase> poiDatabaseProvider,
      Provider<OfflineRoutingManager> offlineRoutingManagerProvider,
      Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    return new MapViewModel_Factory(contextProvider, offlineMapManagerProvider, poiDatabaseProvider, offlineRoutingManagerProvider, offlineStreetDatabaseProvider);
  }

  /**
   * Direct construction path used by get(). A caller holding ready instances can build the
   * ViewModel without providers.
   */
  public static MapViewModel newInstance(Context context, OfflineMapManager offlineMapManager,
      MapPOIDatabase poiDatabase, OfflineRoutingManager offlineRoutingManager,
      OfflineStreetDatabase offlineStreetDatabase) {
    return new MapViewModel(context, offlineMapManager, poiDatabase, offlineRoutingManager, offlineStreetDatabase);
  }
}

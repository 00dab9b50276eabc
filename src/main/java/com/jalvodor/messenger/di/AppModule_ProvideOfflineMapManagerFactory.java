/*
 * Assembles an OfflineMapManager, the widest of these bindings, by calling the Kotlin module
 * singleton. Its inputs are a Context, a MapStorageManager, a MapPOIDatabase, an
 * OfflineRoutingManager and an OfflineStreetDatabase. The last three bindings each take a
 * MapStorageManager, so one get here can request a MapStorageManager up to four times. Whether
 * those requests share one instance depends on the providers the graph supplies. create stores the
 * five providers, and get resolves them in declaration order before calling the static provide
 * method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MapPOIDatabase;
import com.jalvodor.messenger.service.MapStorageManager;
import com.jalvodor.messenger.service.OfflineMapManager;
import com.jalvodor.messenger.service.OfflineRoutingManager;
import com.jalvodor.messenger.service.OfflineStreetDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideOfflineMapManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideOfflineMapManagerFactory implements Factory<OfflineMapManager> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> mapStorageManagerProvider;

  private final Provider<MapPOIDatabase> mapPOIDatabaseProvider;

  private final Provider<OfflineRoutingManager> offlineRoutingManagerProvider;

  private final Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider;

  private AppModule_ProvideOfflineMapManagerFactory(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider, Provider<MapPOIDatabase> mapPOIDatabaseProvider, Provider<OfflineRoutingManager> offlineRoutingManagerProvider, Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    this.contextProvider = contextProvider;
    this.mapStorageManagerProvider = mapStorageManagerProvider;
    this.mapPOIDatabaseProvider = mapPOIDatabaseProvider;
    this.offlineRoutingManagerProvider = offlineRoutingManagerProvider;
    this.offlineStreetDatabaseProvider = offlineStreetDatabaseProvider;
  }

  @Override
  public OfflineMapManager get() {
    // Java evaluates these five calls left to right. If an early provider such as the
    // MapPOIDatabase one throws, the routing and street providers are never called for that
    // request.
    return provideOfflineMapManager(contextProvider.get(), mapStorageManagerProvider.get(), mapPOIDatabaseProvider.get(), offlineRoutingManagerProvider.get(), offlineStreetDatabaseProvider.get());
  }

  /**
   * Only stores the providers; none of the five is called until get runs.
   */
  public static AppModule_ProvideOfflineMapManagerFactory create(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider, Provider<MapPOIDatabase> mapPOIDatabaseProvider, Provider<OfflineRoutingManager> offlineRoutingManagerProvider, Provider<OfflineStreetDatabase> offlineStreetDatabaseProvider) {
    return new AppModule_ProvideOfflineMapManagerFactory(contextProvider, mapStorageManagerProvider, mapPOIDatabaseProvider, offlineRoutingManagerProvider, offlineStreetDatabaseProvider);
  }

  /**
   * Useful where all five parts are already built, such as manual wiring. A null return raises a
   * NullPointerException.
   */
  public static OfflineMapManager provideOfflineMapManager(Context context, MapStorageManager mapStorageManager, MapPOIDatabase mapPOIDatabase, OfflineRoutingManager offlineRoutingManager, OfflineStreetDatabase offlineStreetDatabase) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOfflineMapManager(context, mapStorageManager, mapPOIDatabase, offlineRoutingManager, offlineStreetDatabase));
  }
}

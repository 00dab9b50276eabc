/*
 * Supplies an OfflineStreetDatabase built by the Kotlin module singleton from a Context and a
 * MapStorageManager. The OfflineMapManager factory takes this binding as one of its five inputs.
 * Each get resolves the Context, then the MapStorageManager, and passes them to the static provide
 * method. The factory holds no database itself.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MapStorageManager;
import com.jalvodor.messenger.service.OfflineStreetDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideOfflineStreetDatabase}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideOfflineStreetDatabaseFactory implements Factory<OfflineStreetDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> mapStorageManagerProvider;

  private AppModule_ProvideOfflineStreetDatabaseFactory(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    this.contextProvider = contextProvider;
    this.mapStorageManagerProvider = mapStorageManagerProvider;
  }

  /**
   * Calling get twice runs the module method twice, because the factory does not remember what it
   * returned.
   */
  @Override
  public OfflineStreetDatabase get() {
    return provideOfflineStreetDatabase(contextProvider.get(), mapStorageManagerProvider.get());
  }

  public static AppModule_ProvideOfflineStreetDatabaseFactory create(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    return new AppModule_ProvideOfflineStreetDatabaseFactory(contextProvider, mapStorageManagerProvider);
  }

  /**
   * A null from the module ends in a NullPointerException.
   */
  public static OfflineStreetDatabase provideOfflineStreetDatabase(Context context, MapStorageManager mapStorageManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOfflineStreetDatabase(context, mapStorageManager));
  }
}

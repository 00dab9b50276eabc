/*
 * Supplies an OfflineRoutingManager built by the Kotlin module singleton from a Context and a
 * MapStorageManager, the same inputs as the POI and street database bindings. create stores the
 * two providers, and get resolves them in that order before calling the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MapStorageManager;
import com.jalvodor.messenger.service.OfflineRoutingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideOfflineRoutingManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideOfflineRoutingManagerFactory implements Factory<OfflineRoutingManager> {
  private final Provider<Context> contextProvider;

  /**
   * This dependency is shared with the other offline map bindings. The factory calls get on it
   * once per request and keeps nothing.
   */
  private final Provider<MapStorageManager> mapStorageManagerProvider;

  private AppModule_ProvideOfflineRoutingManagerFactory(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    this.contextProvider = contextProvider;
    this.mapStorageManagerProvider = mapStorageManagerProvider;
  }

  @Override
  public OfflineRoutingManager get() {
    return provideOfflineRoutingManager(contextProvider.get(), mapStorageManagerProvider.get());
  }

  public static AppModule_ProvideOfflineRoutingManagerFactory create(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    return new AppModule_ProvideOfflineRoutingManagerFactory(contextProvider, mapStorageManagerProvider);
  }

  /**
   * Rejects a null result from the module with a NullPointerException.
   */
  public static OfflineRoutingManager provideOfflineRoutingManager(Context context, MapStorageManager mapStorageManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOfflineRoutingManager(context, mapStorageManager));
  }
}

/*
 * Builds a MapPOIDatabase from a Context and a MapStorageManager by calling the Kotlin module
 * singleton. create stores both providers, and every get resolves them and passes the values to
 * the static provide method. The graph must therefore have a MapStorageManager binding before this
 * one can be satisfied.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MapPOIDatabase;
import com.jalvodor.messenger.service.MapStorageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMapPOIDatabase}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMapPOIDatabaseFactory implements Factory<MapPOIDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<MapStorageManager> mapStorageManagerProvider;

  private AppModule_ProvideMapPOIDatabaseFactory(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    this.contextProvider = contextProvider;
    this.mapStorageManagerProvider = mapStorageManagerProvider;
  }

  /**
   * Java evaluates arguments left to right, so the Context is resolved before the
   * MapStorageManager. If the Context provider throws, the MapStorageManager is never requested.
   */
  @Override
  public MapPOIDatabase get() {
    return provideMapPOIDatabase(contextProvider.get(), mapStorageManagerProvider.get());
  }

  public static AppModule_ProvideMapPOIDatabaseFactory create(Provider<Context> contextProvider, Provider<MapStorageManager> mapStorageManagerProvider) {
    return new AppModule_ProvideMapPOIDatabaseFactory(contextProvider, mapStorageManagerProvider);
  }

  public static MapPOIDatabase provideMapPOIDatabase(Context context, MapStorageManager mapStorageManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMapPOIDatabase(context, mapStorageManager));
  }
}

/*
 * Provides the MapStorageManager that the POI, routing and street database factories take as a
 * dependency. It needs only a Context, which get resolves on each call and passes through the
 * static provide method to the module singleton.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MapStorageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMapStorageManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMapStorageManagerFactory implements Factory<MapStorageManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideMapStorageManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Nothing is cached here, so each call runs the module method again.
   */
  @Override
  public MapStorageManager get() {
    return provideMapStorageManager(contextProvider.get());
  }

  public static AppModule_ProvideMapStorageManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideMapStorageManagerFactory(contextProvider);
  }

  /**
   * Throws a NullPointerException if the module method returns null.
   */
  public static MapStorageManager provideMapStorageManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMapStorageManager(context));
  }
}

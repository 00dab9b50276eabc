/*
 * Supplies a MediaCompressionManager built from a Context alone by calling the Kotlin module
 * singleton. The graph gets this factory from create and calls get, which resolves the Context and
 * forwards it to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.MediaCompressionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMediaCompressionManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMediaCompressionManagerFactory implements Factory<MediaCompressionManager> {
  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so instances come only from create.
   */
  private AppModule_ProvideMediaCompressionManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaCompressionManager get() {
    return provideMediaCompressionManager(contextProvider.get());
  }

  public static AppModule_ProvideMediaCompressionManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideMediaCompressionManagerFactory(contextProvider);
  }

  /**
   * A null from the module method is rejected with a NullPointerException.
   */
  public static MediaCompressionManager provideMediaCompressionManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMediaCompressionManager(context));
  }
}

/*
 * Supplies a LocalLLMManager to the dependency graph by calling the Kotlin module singleton. The
 * graph gets the factory from create and calls get whenever it needs an instance. get resolves the
 * Context provider and passes the value to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.LocalLLMManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideLocalLLMManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideLocalLLMManagerFactory implements Factory<LocalLLMManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideLocalLLMManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalLLMManager get() {
    return provideLocalLLMManager(contextProvider.get());
  }

  public static AppModule_ProvideLocalLLMManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideLocalLLMManagerFactory(contextProvider);
  }

  /**
   * Can be called without a factory. If the module method returns null, this throws a
   * NullPointerException instead of returning it.
   */
  public static LocalLLMManager provideLocalLLMManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLocalLLMManager(context));
  }
}

/*
 * Supplies a ScreenshotProtectionManager built from a Context alone through the Kotlin module
 * singleton. create wraps the Context provider, and get resolves it on each call and forwards it
 * to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.service.ScreenshotProtectionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideScreenshotProtectionManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideScreenshotProtectionManagerFactory implements Factory<ScreenshotProtectionManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideScreenshotProtectionManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ScreenshotProtectionManager get() {
    return provideScreenshotProtectionManager(contextProvider.get());
  }

  public static AppModule_ProvideScreenshotProtectionManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideScreenshotProtectionManagerFactory(contextProvider);
  }

  /**
   * Can also be called directly with a Context. A null result from the module raises a
   * NullPointerException instead of being returned.
   */
  public static ScreenshotProtectionManager provideScreenshotProtectionManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideScreenshotProtectionManager(context));
  }
}

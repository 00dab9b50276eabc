/*
 * Supplies a CryptoManager that needs no inputs. get() simply calls the static
 * provideCryptoManager, which asks AppModule.INSTANCE and null-checks the answer.
 */
package com.jalvodor.messenger.di;

import com.jalvodor.messenger.network.encryption.CryptoManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for {@link AppModule#provideCryptoManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideCryptoManagerFactory implements Factory<CryptoManager> {
  /**
   * With no dependencies there are no fields, so every instance behaves the same.
   */
  private AppModule_ProvideCryptoManagerFactory() {
  }

  @Override
  public CryptoManager get() {
    return provideCryptoManager();
  }

  public static AppModule_ProvideCryptoManagerFactory create() {
    return new AppModule_ProvideCryptoManagerFactory();
  }

  public static CryptoManager provideCryptoManager() {
    // A null from the module surfaces as a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCryptoManager());
  }
}

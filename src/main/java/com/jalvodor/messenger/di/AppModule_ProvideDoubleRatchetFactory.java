/*
 * Builds a DoubleRatchet from a CryptoManager. get() resolves the CryptoManager provider and
 * passes the result through the static provideDoubleRatchet to AppModule.INSTANCE, which rejects
 * null. The ratchet therefore depends on whichever CryptoManager the provider yields at the moment
 * get() is called, and the factory never caches either object.
 */
package com.jalvodor.messenger.di;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.encryption.DoubleRatchet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideDoubleRatchet}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideDoubleRatchetFactory implements Factory<DoubleRatchet> {
  private final Provider<CryptoManager> cryptoManagerProvider;

  private AppModule_ProvideDoubleRatchetFactory(Provider<CryptoManager> cryptoManagerProvider) {
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public DoubleRatchet get() {
    // If the CryptoManager provider returns a new instance on each call, each ratchet gets its own
    // CryptoManager. If it returns a shared one, all ratchets share it.
    return provideDoubleRatchet(cryptoManagerProvider.get());
  }

  public static AppModule_ProvideDoubleRatchetFactory create(Provider<CryptoManager> cryptoManagerProvider) {
    return new AppModule_ProvideDoubleRatchetFactory(cryptoManagerProvider);
  }

  public static DoubleRatchet provideDoubleRatchet(CryptoManager cryptoManager) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDoubleRatchet(cryptoManager));
  }
}

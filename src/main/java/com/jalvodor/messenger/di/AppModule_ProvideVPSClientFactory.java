/*
 * Supplies the VPSClient that several messaging and call bindings depend on. The Kotlin module
 * singleton builds it from a CryptoManager alone, with no Context. get resolves the CryptoManager
 * provider each time and passes it to the static provide method.
 */
package com.jalvodor.messenger.di;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideVPSClient}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideVPSClientFactory implements Factory<VPSClient> {
  private final Provider<CryptoManager> cryptoManagerProvider;

  private AppModule_ProvideVPSClientFactory(Provider<CryptoManager> cryptoManagerProvider) {
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public VPSClient get() {
    return provideVPSClient(cryptoManagerProvider.get());
  }

  public static AppModule_ProvideVPSClientFactory create(Provider<CryptoManager> cryptoManagerProvider) {
    return new AppModule_ProvideVPSClientFactory(cryptoManagerProvider);
  }

  /**
   * Throws a NullPointerException if the module returns null, so dependents never receive a null
   * client.
   */
  public static VPSClient provideVPSClient(CryptoManager cryptoManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideVPSClient(cryptoManager));
  }
}

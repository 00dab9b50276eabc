/*
 * Builds TypingIndicatorManager objects from three providers, of a Context, a CryptoManager and a
 * VPSClient. create only stores the providers. Each get call asks every provider for a value and
 * passes the three values to newInstance, which runs the constructor, so every get returns a new
 * manager.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TypingIndicatorManager_Factory implements Factory<TypingIndicatorManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private TypingIndicatorManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  @Override
  public TypingIndicatorManager get() {
    // The providers are read here at each call rather than in the constructor, so no dependency is
    // obtained until a manager is actually requested.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static TypingIndicatorManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new TypingIndicatorManager_Factory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * Lets a caller that already holds all three values build the manager without providers; the
   * argument order matches the constructor.
   */
  public static TypingIndicatorManager newInstance(Context context, CryptoManager cryptoManager,
      VPSClient vpsClient) {
    return new TypingIndicatorManager(context, cryptoManager, vpsClient);
  }
}

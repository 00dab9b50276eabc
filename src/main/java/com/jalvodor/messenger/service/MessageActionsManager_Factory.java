/*
 * Supplies MessageActionsManager objects to Dagger. create() captures providers for a Context, a
 * CryptoManager and a VPSClient. Each get() resolves all three and forwards them to newInstance,
 * which calls the constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MessageActionsManager_Factory implements Factory<MessageActionsManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private MessageActionsManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  @Override
  public MessageActionsManager get() {
    // Providers are resolved in constructor-argument order: Context, then CryptoManager, then
    // VPSClient. A new manager is built on every call.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static MessageActionsManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new MessageActionsManager_Factory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * Lets a caller that already holds all three dependencies build the manager without going
   * through providers. The argument order must match the constructor.
   */
  public static MessageActionsManager newInstance(Context context, CryptoManager cryptoManager,
      VPSClient vpsClient) {
    return new MessageActionsManager(context, cryptoManager, vpsClient);
  }
}

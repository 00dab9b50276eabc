/*
 * Supplies MultiDeviceSyncManager objects. create() stores providers for a Context, a
 * CryptoManager and a VPSClient. Each get() resolves all three and passes them to newInstance,
 * which runs the constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MultiDeviceSyncManager_Factory implements Factory<MultiDeviceSyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private MultiDeviceSyncManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  @Override
  public MultiDeviceSyncManager get() {
    // The three providers are resolved in constructor order, Context first and VPSClient last.
    // Each call yields a separate manager.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static MultiDeviceSyncManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new MultiDeviceSyncManager_Factory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * Builds the manager from dependencies that are already resolved, without touching any provider.
   * The argument order follows the constructor.
   */
  public static MultiDeviceSyncManager newInstance(Context context, CryptoManager cryptoManager,
      VPSClient vpsClient) {
    return new MultiDeviceSyncManager(context, cryptoManager, vpsClient);
  }
}

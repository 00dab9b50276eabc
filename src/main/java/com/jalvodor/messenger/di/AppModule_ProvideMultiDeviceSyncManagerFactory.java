/*
 * Supplies a MultiDeviceSyncManager built from a Context, a CryptoManager and a VPSClient by the
 * Kotlin module singleton. Its inputs are the same as those of the message actions and typing
 * indicator factories. create only stores the providers. get resolves them at call time, in
 * Context, CryptoManager, VPSClient order, and forwards them to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.MultiDeviceSyncManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMultiDeviceSyncManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMultiDeviceSyncManagerFactory implements Factory<MultiDeviceSyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private AppModule_ProvideMultiDeviceSyncManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  /**
   * Each call resolves fresh values from the providers and runs the module method again, because
   * this factory stores no built manager.
   */
  @Override
  public MultiDeviceSyncManager get() {
    return provideMultiDeviceSyncManager(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static AppModule_ProvideMultiDeviceSyncManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new AppModule_ProvideMultiDeviceSyncManagerFactory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * A null from the module method becomes a NullPointerException here rather than reaching
   * callers.
   */
  public static MultiDeviceSyncManager provideMultiDeviceSyncManager(Context context, CryptoManager cryptoManager, VPSClient vpsClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMultiDeviceSyncManager(context, cryptoManager, vpsClient));
  }
}

/*
 * Produces a MessageActionsManager from a Context, a CryptoManager and a VPSClient by calling the
 * Kotlin module singleton. The VPSClient binding takes a CryptoManager of its own, so resolving
 * the client may request a CryptoManager a second time. create stores the providers, and get
 * forwards their current values to the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.MessageActionsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMessageActionsManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMessageActionsManagerFactory implements Factory<MessageActionsManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  /**
   * Resolved last of the three, after the Context and the CryptoManager, because get passes its
   * arguments in constructor order.
   */
  private final Provider<VPSClient> vpsClientProvider;

  private AppModule_ProvideMessageActionsManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  @Override
  public MessageActionsManager get() {
    return provideMessageActionsManager(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static AppModule_ProvideMessageActionsManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new AppModule_ProvideMessageActionsManagerFactory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * Lets code that already holds the three dependencies build the manager without a factory. A
   * null from the module raises a NullPointerException.
   */
  public static MessageActionsManager provideMessageActionsManager(Context context, CryptoManager cryptoManager, VPSClient vpsClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMessageActionsManager(context, cryptoManager, vpsClient));
  }
}

/*
 * Supplies a TypingIndicatorManager from a Context, a CryptoManager and a VPSClient by calling the
 * Kotlin module singleton. The VPSClient binding itself takes a CryptoManager, so one get here may
 * ask for a CryptoManager twice: once directly and once while building the client. create keeps
 * the providers, and get resolves them in declaration order before calling the static provide
 * method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.TypingIndicatorManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideTypingIndicatorManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideTypingIndicatorManagerFactory implements Factory<TypingIndicatorManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private AppModule_ProvideTypingIndicatorManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
  }

  /**
   * Each call yields whatever the module method returns for that call, because this factory keeps
   * no instance.
   */
  @Override
  public TypingIndicatorManager get() {
    return provideTypingIndicatorManager(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get());
  }

  public static AppModule_ProvideTypingIndicatorManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider) {
    return new AppModule_ProvideTypingIndicatorManagerFactory(contextProvider, cryptoManagerProvider, vpsClientProvider);
  }

  /**
   * A null from the module becomes a NullPointerException here.
   */
  public static TypingIndicatorManager provideTypingIndicatorManager(Context context, CryptoManager cryptoManager, VPSClient vpsClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTypingIndicatorManager(context, cryptoManager, vpsClient));
  }
}

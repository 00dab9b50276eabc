/*
 * Builds a BotManager from four dependencies: a Context, the AppDatabase, a VPSClient and a
 * CryptoManager. Each has its own provider. get() resolves all four providers and passes them, in
 * that fixed order, to the static provideBotManager, which delegates to AppModule.INSTANCE and
 * throws if the result is null. The factory holds only providers, never a BotManager.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.BotManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideBotManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideBotManagerFactory implements Factory<BotManager> {
  /**
   * Providers are kept instead of values, so each dependency is looked up lazily when get() runs,
   * not when the factory is created.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private AppModule_ProvideBotManagerFactory(Provider<Context> contextProvider, Provider<AppDatabase> databaseProvider, Provider<VPSClient> vpsClientProvider, Provider<CryptoManager> cryptoManagerProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public BotManager get() {
    // Java evaluates the arguments left to right, so the providers are queried in the order
    // Context, database, VPSClient, CryptoManager. That order matters only if a provider has side
    // effects.
    return provideBotManager(contextProvider.get(), databaseProvider.get(), vpsClientProvider.get(), cryptoManagerProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to build the factory. The argument order
   * must match the constructor's.
   */
  public static AppModule_ProvideBotManagerFactory create(Provider<Context> contextProvider, Provider<AppDatabase> databaseProvider, Provider<VPSClient> vpsClientProvider, Provider<CryptoManager> cryptoManagerProvider) {
    return new AppModule_ProvideBotManagerFactory(contextProvider, databaseProvider, vpsClientProvider, cryptoManagerProvider);
  }

  public static BotManager provideBotManager(Context context, AppDatabase database, VPSClient vpsClient, CryptoManager cryptoManager) {
    // Any null returned by the module is turned into a NullPointerException, so the caller always
    // gets a BotManager.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBotManager(context, database, vpsClient, cryptoManager));
  }
}

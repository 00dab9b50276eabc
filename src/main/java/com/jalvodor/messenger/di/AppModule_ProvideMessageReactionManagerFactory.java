/*
 * Builds a MessageReactionManager from a Context, a CryptoManager, a VPSClient and an AppDatabase
 * by calling the Kotlin module singleton. It needs both the network client and the local database
 * alongside the crypto manager. create captures the four providers once. Each get resolves them in
 * declaration order and hands the values to the static provide method, whose null check turns a
 * missing result into a NullPointerException.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.MessageReactionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideMessageReactionManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideMessageReactionManagerFactory implements Factory<MessageReactionManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  /**
   * The AppDatabase is resolved last. A failure supplying it therefore surfaces only after the
   * other three providers have already been called.
   */
  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideMessageReactionManagerFactory(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageReactionManager get() {
    return provideMessageReactionManager(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get(), databaseProvider.get());
  }

  /**
   * Only stores the providers. None of them is called until get runs.
   */
  public static AppModule_ProvideMessageReactionManagerFactory create(Provider<Context> contextProvider, Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideMessageReactionManagerFactory(contextProvider, cryptoManagerProvider, vpsClientProvider, databaseProvider);
  }

  public static MessageReactionManager provideMessageReactionManager(Context context, CryptoManager cryptoManager, VPSClient vpsClient, AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMessageReactionManager(context, cryptoManager, vpsClient, database));
  }
}

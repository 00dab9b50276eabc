/*
 * Supplies MessageReactionManager objects through Dagger's Factory interface. create() captures
 * four providers, and each get() resolves them and passes the results to newInstance. newInstance
 * invokes the constructor with a Context, a CryptoManager, a VPSClient and an AppDatabase.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MessageReactionManager_Factory implements Factory<MessageReactionManager> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<VPSClient> vpsClientProvider;

  /**
   * The AppDatabase is the one dependency here that the action and sync manager factories in this
   * package do not take.
   */
  private final Provider<AppDatabase> databaseProvider;

  private MessageReactionManager_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider,
      Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MessageReactionManager get() {
    // Each get() resolves all four providers in constructor order and returns a newly constructed
    // manager.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), vpsClientProvider.get(), databaseProvider.get());
  }

  public static MessageReactionManager_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<VPSClient> vpsClientProvider,
      Provider<AppDatabase> databaseProvider) {
    return new MessageReactionManager_Factory(contextProvider, cryptoManagerProvider, vpsClientProvider, databaseProvider);
  }

  /**
   * A direct construction path that skips the providers. The argument order has to match the
   * constructor.
   */
  public static MessageReactionManager newInstance(Context context, CryptoManager cryptoManager,
      VPSClient vpsClient, AppDatabase database) {
    return new MessageReactionManager(context, cryptoManager, vpsClient, database);
  }
}

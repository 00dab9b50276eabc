/*
 * Creates BotPortalViewModel instances for Dagger from providers of the bot manager, crypto
 * manager and group manager. create stores the three providers. Each get() reads one value from
 * each provider and hands them to newInstance, which runs the constructor.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.BotManager;
import com.jalvodor.messenger.service.GroupManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BotPortalViewModel_Factory implements Factory<BotPortalViewModel> {
  private final Provider<BotManager> botManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<GroupManager> groupManagerProvider;

  /**
   * Private; build instances through create.
   */
  private BotPortalViewModel_Factory(Provider<BotManager> botManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<GroupManager> groupManagerProvider) {
    this.botManagerProvider = botManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.groupManagerProvider = groupManagerProvider;
  }

  @Override
  public BotPortalViewModel get() {
    // Providers are queried in bot, crypto, group order, and every call produces a new view model.
    return newInstance(botManagerProvider.get(), cryptoManagerProvider.get(), groupManagerProvider.get());
  }

  public static BotPortalViewModel_Factory create(Provider<BotManager> botManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider, Provider<GroupManager> groupManagerProvider) {
    return new BotPortalViewModel_Factory(botManagerProvider, cryptoManagerProvider, groupManagerProvider);
  }

  /**
   * Static entry for building the view model directly from ready values, without providers.
   */
  public static BotPortalViewModel newInstance(BotManager botManager, CryptoManager cryptoManager,
      GroupManager groupManager) {
    return new BotPortalViewModel(botManager, cryptoManager, groupManager);
  }
}

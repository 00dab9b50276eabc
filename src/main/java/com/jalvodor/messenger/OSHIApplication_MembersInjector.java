/*
 * Assigns OSHIApplication's three injectable fields from providers handed to create(), which is
 * the only way to obtain an injector because the constructor is private. injectMembers resolves
 * the database and crypto manager at once but passes the bot manager as a memoized wrapper. The
 * static per-field setters can also be called on their own.
 */
package com.jalvodor.messenger;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.BotManager;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Injects OSHIApplication's fields, in the shape Hilt's processor generates (it is not run in
 * this build); the platform creates the application, so it is not built through a constructor.
 */
public final class OSHIApplication_MembersInjector implements MembersInjector<OSHIApplication> {
  private final Provider<AppDatabase> databaseProvider;

  private final Provider<BotManager> botManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private OSHIApplication_MembersInjector(Provider<AppDatabase> databaseProvider,
      Provider<BotManager> botManagerProvider, Provider<CryptoManager> cryptoManagerProvider) {
    this.databaseProvider = databaseProvider;
    this.botManagerProvider = botManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public void injectMembers(OSHIApplication instance) {
    injectDatabase(instance, databaseProvider.get());
    // DoubleCheck.lazy calls the provider on the first get() only and returns that same BotManager
    // afterwards, with locking so two threads asking at once still share one instance.
    injectBotManager(instance, DoubleCheck.lazy(botManagerProvider));
    injectCryptoManager(instance, cryptoManagerProvider.get());
  }

  public static MembersInjector<OSHIApplication> create(Provider<AppDatabase> databaseProvider,
      Provider<BotManager> botManagerProvider, Provider<CryptoManager> cryptoManagerProvider) {
    return new OSHIApplication_MembersInjector(databaseProvider, botManagerProvider, cryptoManagerProvider);
  }

  /**
   * Writes the field directly, which works because the Kotlin properties are public lateinit vars.
   */
  public static void injectDatabase(OSHIApplication instance, AppDatabase database) {
    instance.database = database;
  }

  /** The bot manager comes up only when the application asks for it. */
  public static void injectBotManager(OSHIApplication instance, Lazy<BotManager> botManager) {
    instance.botManager = botManager;
  }

  public static void injectCryptoManager(OSHIApplication instance, CryptoManager cryptoManager) {
    instance.cryptoManager = cryptoManager;
  }
}

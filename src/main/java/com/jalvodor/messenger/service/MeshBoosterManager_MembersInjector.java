/*
 * Applies setter injection of a CryptoManager to a MeshBoosterManager that already exists.
 * injectMembers resolves the stored provider and delegates to the static injectSetCryptoManager.
 * MeshBoosterManager_Factory also calls that static method directly after construction.
 */
package com.jalvodor.messenger.service;

import com.jalvodor.messenger.network.encryption.CryptoManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MeshBoosterManager_MembersInjector implements MembersInjector<MeshBoosterManager> {
  private final Provider<CryptoManager> cryptoManagerProvider;

  private MeshBoosterManager_MembersInjector(Provider<CryptoManager> cryptoManagerProvider) {
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public void injectMembers(MeshBoosterManager instance) {
    injectSetCryptoManager(instance, cryptoManagerProvider.get());
  }

  public static MembersInjector<MeshBoosterManager> create(
      Provider<CryptoManager> cryptoManagerProvider) {
    return new MeshBoosterManager_MembersInjector(cryptoManagerProvider);
  }

  /**
   * This method is static, so a caller that already holds a CryptoManager can inject it without a
   * provider or an injector instance.
   */
  public static void injectSetCryptoManager(MeshBoosterManager instance,
      CryptoManager cryptoManager) {
    instance.setCryptoManager(cryptoManager);
  }
}

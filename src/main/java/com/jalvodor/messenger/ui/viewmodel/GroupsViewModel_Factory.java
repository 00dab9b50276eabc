/*
 * Builds GroupsViewModel for Dagger from three stored providers. Each get() resolves all three in
 * constructor order and hands them to newInstance(), so every call yields a new ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.GroupManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupsViewModel_Factory implements Factory<GroupsViewModel> {
  private final Provider<GroupManager> groupManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private GroupsViewModel_Factory(Provider<GroupManager> groupManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.groupManagerProvider = groupManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  /**
   * Each call asks every provider again. Whether GroupManager, CryptoManager or MessageRepository
   * is shared across ViewModels comes from their bindings, not from this factory.
   */
  @Override
  public GroupsViewModel get() {
    return newInstance(groupManagerProvider.get(), cryptoManagerProvider.get(), messageRepositoryProvider.get());
  }

  /**
   * The private constructor makes this the only way in. Providers are stored unchecked, so a null
   * one surfaces only at get().
   */
  public static GroupsViewModel_Factory create(Provider<GroupManager> groupManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new GroupsViewModel_Factory(groupManagerProvider, cryptoManagerProvider, messageRepositoryProvider);
  }

  public static GroupsViewModel newInstance(GroupManager groupManager,
      CryptoManager cryptoManager, MessageRepository messageRepository) {
    return new GroupsViewModel(groupManager, cryptoManager, messageRepository);
  }
}

/*
 * Builds GroupChatViewModel for Dagger from five providers. create() stores them, and each get()
 * pulls one value from every provider and passes them, in constructor order, to newInstance(),
 * which calls the constructor. Nothing is cached here, so every get() produces a new ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import com.jalvodor.messenger.data.local.GroupDao;
import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.GroupManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupChatViewModel_Factory implements Factory<GroupChatViewModel> {
  private final Provider<GroupManager> groupManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private GroupChatViewModel_Factory(Provider<GroupManager> groupManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider, Provider<GroupDao> groupDaoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.groupManagerProvider = groupManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  /**
   * Every provider is asked again on each call. Whether a dependency is shared between ViewModels
   * depends on how it is bound, not on this factory.
   */
  @Override
  public GroupChatViewModel get() {
    return newInstance(groupManagerProvider.get(), cryptoManagerProvider.get(), messageRepositoryProvider.get(), groupDaoProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * This is the only way to build the factory, since the constructor is private. Providers are
   * stored unchecked, so a null one fails at the first get().
   */
  public static GroupChatViewModel_Factory create(
      Provider<GroupManager> groupManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<GroupDao> groupDaoProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new GroupChatViewModel_Factory(groupManagerProvider, cryptoManagerProvider, messageRepositoryProvider, groupDaoProvider, savedStateHandleProvider);
  }

  /**
   * Takes already resolved dependencies and calls the constructor directly; get() funnels through
   * here after resolving its providers.
   */
  public static GroupChatViewModel newInstance(GroupManager groupManager,
      CryptoManager cryptoManager, MessageRepository messageRepository, GroupDao groupDao,
      SavedStateHandle savedStateHandle) {
    return new GroupChatViewModel(groupManager, cryptoManager, messageRepository, groupDao, savedStateHandle);
  }
}

/*
 * Builds GroupCallViewModel objects from providers of a GroupCallManager, a GroupDao, a
 * CryptoManager and a SavedStateHandle. create stores the four providers. get reads them in that
 * order and passes the values to newInstance, which calls the constructor, so every get returns a
 * new view model.
 */
package com.jalvodor.messenger.ui.screens;

import androidx.lifecycle.SavedStateHandle;

import com.jalvodor.messenger.data.local.GroupDao;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.GroupCallManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupCallViewModel_Factory implements Factory<GroupCallViewModel> {
  private final Provider<GroupCallManager> groupCallManagerProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private GroupCallViewModel_Factory(Provider<GroupCallManager> groupCallManagerProvider,
      Provider<GroupDao> groupDaoProvider, Provider<CryptoManager> cryptoManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.groupCallManagerProvider = groupCallManagerProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public GroupCallViewModel get() {
    // The SavedStateHandle is read from its provider on every call, so each view model gets the
    // handle supplied at that moment rather than one captured when the factory was created.
    return newInstance(groupCallManagerProvider.get(), groupDaoProvider.get(), cryptoManagerProvider.get(), savedStateHandleProvider.get());
  }

  public static GroupCallViewModel_Factory create(
      Provider<GroupCallManager> groupCallManagerProvider, Provider<GroupDao> groupDaoProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new GroupCallViewModel_Factory(groupCallManagerProvider, groupDaoProvider, cryptoManagerProvider, savedStateHandleProvider);
  }

  /**
   * Static entry point for a caller that already holds all four dependencies; the argument order
   * must match the view model constructor.
   */
  public static GroupCallViewModel newInstance(GroupCallManager groupCallManager, GroupDao groupDao,
      CryptoManager cryptoManager, SavedStateHandle savedStateHandle) {
    return new GroupCallViewModel(groupCallManager, groupDao, cryptoManager, savedStateHandle);
  }
}

/*
 * Creates ForwardPickerViewModel instances for Dagger from a group manager provider and a message
 * repository provider. create stores both. Each get() reads the group manager first, then the
 * repository, and passes them to newInstance for a new view model.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.service.GroupManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ForwardPickerViewModel_Factory implements Factory<ForwardPickerViewModel> {
  private final Provider<GroupManager> groupManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  /**
   * The group manager comes before the message repository here, unlike the chat and conversations
   * factories, which take the repository first.
   */
  private ForwardPickerViewModel_Factory(Provider<GroupManager> groupManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.groupManagerProvider = groupManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public ForwardPickerViewModel get() {
    return newInstance(groupManagerProvider.get(), messageRepositoryProvider.get());
  }

  public static ForwardPickerViewModel_Factory create(
      Provider<GroupManager> groupManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new ForwardPickerViewModel_Factory(groupManagerProvider, messageRepositoryProvider);
  }

  public static ForwardPickerViewModel newInstance(GroupManager groupManager,
      MessageRepository messageRepository) {
    return new ForwardPickerViewModel(groupManager, messageRepository);
  }
}

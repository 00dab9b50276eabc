/*
 * Creates ConversationsViewModel instances for Dagger from a message repository provider and a
 * mesh network manager provider. create stores both. Each get() reads the repository first, then
 * the mesh manager, and passes them to newInstance, which runs the constructor.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConversationsViewModel_Factory implements Factory<ConversationsViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MeshNetworkManager> meshManagerProvider;

  /**
   * Private; create is the entry point.
   */
  private ConversationsViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.meshManagerProvider = meshManagerProvider;
  }

  @Override
  public ConversationsViewModel get() {
    return newInstance(messageRepositoryProvider.get(), meshManagerProvider.get());
  }

  public static ConversationsViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider) {
    return new ConversationsViewModel_Factory(messageRepositoryProvider, meshManagerProvider);
  }

  public static ConversationsViewModel newInstance(MessageRepository messageRepository,
      MeshNetworkManager meshNetworkManager) {
    // The mesh parameter is named meshNetworkManager here, while the field is meshManagerProvider;
    // only the position matters to the constructor.
    return new ConversationsViewModel(messageRepository, meshNetworkManager);
  }
}

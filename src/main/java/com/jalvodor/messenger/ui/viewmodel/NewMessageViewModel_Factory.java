/*
 * Builds NewMessageViewModel for Dagger from three providers that are stored when the factory is
 * created. create() wraps the providers, and get() pulls one value from each and passes them to
 * newInstance, which calls the constructor directly. The factory holds no other state, so each
 * get() returns a new ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class NewMessageViewModel_Factory implements Factory<NewMessageViewModel> {
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MeshNetworkManager> meshManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  // Private, so callers go through create(); the providers are stored as given, with no null
  // checks.
  private NewMessageViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.meshManagerProvider = meshManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public NewMessageViewModel get() {
    // Dependencies are fetched on every call in constructor order: repository, then mesh manager,
    // then crypto manager. If any provider throws, no ViewModel is constructed.
    return newInstance(messageRepositoryProvider.get(), meshManagerProvider.get(), cryptoManagerProvider.get());
  }

  public static NewMessageViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    return new NewMessageViewModel_Factory(messageRepositoryProvider, meshManagerProvider, cryptoManagerProvider);
  }

  public static NewMessageViewModel newInstance(MessageRepository messageRepository,
      MeshNetworkManager meshManager, CryptoManager cryptoManager) {
    return new NewMessageViewModel(messageRepository, meshManager, cryptoManager);
  }
}

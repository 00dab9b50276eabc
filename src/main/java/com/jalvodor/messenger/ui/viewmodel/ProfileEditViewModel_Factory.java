/*
 * Builds ProfileEditViewModel for Dagger from context, crypto manager and message repository
 * providers. create() captures the providers, and each get() reads all three and calls the
 * constructor through newInstance. Apart from the providers, the factory keeps no state, so each
 * get() yields a fresh ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import android.content.Context;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;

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
public final class ProfileEditViewModel_Factory implements Factory<ProfileEditViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  // Private constructor; create() is the only way in, and the providers are stored unchanged.
  private ProfileEditViewModel_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
  }

  @Override
  public ProfileEditViewModel get() {
    // Provider values are read in the order context, crypto manager, repository, matching the
    // constructor's parameters; a throw from any of them aborts construction.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), messageRepositoryProvider.get());
  }

  public static ProfileEditViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider) {
    return new ProfileEditViewModel_Factory(contextProvider, cryptoManagerProvider, messageRepositoryProvider);
  }

  public static ProfileEditViewModel newInstance(Context context, CryptoManager cryptoManager,
      MessageRepository messageRepository) {
    return new ProfileEditViewModel(context, cryptoManager, messageRepository);
  }
}

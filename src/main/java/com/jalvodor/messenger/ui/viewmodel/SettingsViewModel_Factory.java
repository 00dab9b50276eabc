/*
 * Builds SettingsViewModel for Dagger from six providers: context, crypto manager, message
 * repository, mesh manager, screenshot protection manager and database. create() stores the
 * providers, and get() reads each one and forwards the values to newInstance, which calls the
 * constructor directly. The factory keeps nothing but the providers, so every get() builds a new
 * ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import android.content.Context;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.network.mesh.MeshNetworkManager;
import com.jalvodor.messenger.service.ScreenshotProtectionManager;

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
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MeshNetworkManager> meshManagerProvider;

  private final Provider<ScreenshotProtectionManager> screenshotProtectionManagerProvider;

  private final Provider<AppDatabase> databaseProvider;

  // Private, so create() is the entry point; the six providers are kept in the same order as the
  // constructor parameters.
  private SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<ScreenshotProtectionManager> screenshotProtectionManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.meshManagerProvider = meshManagerProvider;
    this.screenshotProtectionManagerProvider = screenshotProtectionManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SettingsViewModel get() {
    // All six providers are read on each call, left to right in constructor order, starting with
    // context and ending with the database. An exception from any provider stops construction, and
    // the providers after it are not read.
    return newInstance(contextProvider.get(), cryptoManagerProvider.get(), messageRepositoryProvider.get(), meshManagerProvider.get(), screenshotProtectionManagerProvider.get(), databaseProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CryptoManager> cryptoManagerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MeshNetworkManager> meshManagerProvider,
      Provider<ScreenshotProtectionManager> screenshotProtectionManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    return new SettingsViewModel_Factory(contextProvider, cryptoManagerProvider, messageRepositoryProvider, meshManagerProvider, screenshotProtectionManagerProvider, databaseProvider);
  }

  // Bypasses the providers for callers that already hold all six dependencies; the argument order
  // must match the SettingsViewModel constructor.
  public static SettingsViewModel newInstance(Context context, CryptoManager cryptoManager,
      MessageRepository messageRepository, MeshNetworkManager meshManager,
      ScreenshotProtectionManager screenshotProtectionManager, AppDatabase database) {
    return new SettingsViewModel(context, cryptoManager, messageRepository, meshManager, screenshotProtectionManager, database);
  }
}

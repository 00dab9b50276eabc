/*
 * Builds ScheduledCallViewModel for Dagger from a scheduled call manager provider and a crypto
 * manager provider. create() stores both providers, and get() draws one value from each and passes
 * them to newInstance, which calls the constructor. Each get() therefore produces a separate
 * ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.network.encryption.CryptoManager;
import com.jalvodor.messenger.service.ScheduledCallManager;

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
public final class ScheduledCallViewModel_Factory implements Factory<ScheduledCallViewModel> {
  private final Provider<ScheduledCallManager> scheduledCallManagerProvider;

  private final Provider<CryptoManager> cryptoManagerProvider;

  private ScheduledCallViewModel_Factory(
      Provider<ScheduledCallManager> scheduledCallManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    this.scheduledCallManagerProvider = scheduledCallManagerProvider;
    this.cryptoManagerProvider = cryptoManagerProvider;
  }

  @Override
  public ScheduledCallViewModel get() {
    // The call manager is fetched before the crypto manager, in constructor parameter order.
    return newInstance(scheduledCallManagerProvider.get(), cryptoManagerProvider.get());
  }

  public static ScheduledCallViewModel_Factory create(
      Provider<ScheduledCallManager> scheduledCallManagerProvider,
      Provider<CryptoManager> cryptoManagerProvider) {
    return new ScheduledCallViewModel_Factory(scheduledCallManagerProvider, cryptoManagerProvider);
  }

  // Direct construction path for callers that already hold both dependencies.
  public static ScheduledCallViewModel newInstance(ScheduledCallManager scheduledCallManager,
      CryptoManager cryptoManager) {
    return new ScheduledCallViewModel(scheduledCallManager, cryptoManager);
  }
}

/*
 * Creates VoiceCallViewModel instances for Dagger from two providers, one for the call manager and
 * one for the database. create only stores the providers. Each get asks both providers for a value
 * and passes the values to newInstance, so one factory can build many view models, each with
 * whatever the providers return at that moment.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.service.EnhancedCallManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Builds VoiceCallViewModel from the call manager and the database, resolving both on each get().
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class VoiceCallViewModel_Factory implements Factory<VoiceCallViewModel> {
  // Held as a provider until get() is called.
  private final Provider<EnhancedCallManager> callManagerProvider;

  // Like the call manager, the database is only resolved when get runs.
  private final Provider<AppDatabase> databaseProvider;

  // Private, so instances come only from create.
  private VoiceCallViewModel_Factory(Provider<EnhancedCallManager> callManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    this.callManagerProvider = callManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  // The order is call manager, then database, matching the constructor.
  @Override
  public VoiceCallViewModel get() {
    return newInstance(callManagerProvider.get(), databaseProvider.get());
  }

  // Captures the providers without resolving them.
  public static VoiceCallViewModel_Factory create(
      Provider<EnhancedCallManager> callManagerProvider, Provider<AppDatabase> databaseProvider) {
    return new VoiceCallViewModel_Factory(callManagerProvider, databaseProvider);
  }

  // Constructs directly when the dependencies are already available.
  public static VoiceCallViewModel newInstance(EnhancedCallManager callManager, AppDatabase database) {
    // Builds a new view model on every call; nothing is cached.
    return new VoiceCallViewModel(callManager, database);
  }
}

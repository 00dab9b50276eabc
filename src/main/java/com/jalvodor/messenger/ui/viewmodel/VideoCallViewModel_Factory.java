/*
 * Builds VideoCallViewModel for Dagger from a call manager provider and a database provider.
 * create() stores the providers, and get() reads both and passes them to newInstance, which calls
 * the constructor. Since nothing else is stored, each get() returns a new ViewModel.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.service.EnhancedCallManager;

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
public final class VideoCallViewModel_Factory implements Factory<VideoCallViewModel> {
  private final Provider<EnhancedCallManager> callManagerProvider;

  private final Provider<AppDatabase> databaseProvider;

  private VideoCallViewModel_Factory(Provider<EnhancedCallManager> callManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    this.callManagerProvider = callManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public VideoCallViewModel get() {
    // The call manager is read before the database, matching the constructor's order; a failure in
    // the first provider leaves the second unread.
    return newInstance(callManagerProvider.get(), databaseProvider.get());
  }

  public static VideoCallViewModel_Factory create(
      Provider<EnhancedCallManager> callManagerProvider, Provider<AppDatabase> databaseProvider) {
    return new VideoCallViewModel_Factory(callManagerProvider, databaseProvider);
  }

  // Direct construction for callers that already have both dependencies in hand.
  public static VideoCallViewModel newInstance(EnhancedCallManager callManager, AppDatabase database) {
    return new VideoCallViewModel(callManager, database);
  }
}

/*
 * Creates CallViewModel instances for Dagger from a call manager provider and a database provider.
 * create stores both, and each get() builds a new view model through newInstance.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.service.EnhancedCallManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  private final Provider<EnhancedCallManager> callManagerProvider;

  private final Provider<AppDatabase> databaseProvider;

  private CallViewModel_Factory(Provider<EnhancedCallManager> callManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    this.callManagerProvider = callManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public CallViewModel get() {
    // Reads the call manager before the database on every call.
    return newInstance(callManagerProvider.get(), databaseProvider.get());
  }

  public static CallViewModel_Factory create(Provider<EnhancedCallManager> callManagerProvider,
      Provider<AppDatabase> databaseProvider) {
    return new CallViewModel_Factory(callManagerProvider, databaseProvider);
  }

  /**
   * The database parameter is named db here, while the provider field is databaseProvider.
   */
  public static CallViewModel newInstance(EnhancedCallManager callManager, AppDatabase db) {
    return new CallViewModel(callManager, db);
  }
}

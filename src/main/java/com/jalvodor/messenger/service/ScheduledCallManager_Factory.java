/*
 * Supplies ScheduledCallManager objects. create() stores providers for a Context, a VPSClient and
 * an AppDatabase. Each get() resolves all three and passes them to newInstance, which calls the
 * constructor.
 */
package com.jalvodor.messenger.service;

import android.content.Context;

import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.vps.VPSClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScheduledCallManager_Factory implements Factory<ScheduledCallManager> {
  private final Provider<Context> contextProvider;

  private final Provider<VPSClient> vpsClientProvider;

  private final Provider<AppDatabase> databaseProvider;

  private ScheduledCallManager_Factory(Provider<Context> contextProvider,
      Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ScheduledCallManager get() {
    // Dependencies are resolved in constructor order: Context, then VPSClient, then AppDatabase. A
    // new manager is built per call.
    return newInstance(contextProvider.get(), vpsClientProvider.get(), databaseProvider.get());
  }

  public static ScheduledCallManager_Factory create(Provider<Context> contextProvider,
      Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    return new ScheduledCallManager_Factory(contextProvider, vpsClientProvider, databaseProvider);
  }

  /**
   * Constructs the manager directly from dependencies that are already resolved. The order of the
   * arguments has to match the constructor.
   */
  public static ScheduledCallManager newInstance(Context context, VPSClient vpsClient,
      AppDatabase database) {
    return new ScheduledCallManager(context, vpsClient, database);
  }
}

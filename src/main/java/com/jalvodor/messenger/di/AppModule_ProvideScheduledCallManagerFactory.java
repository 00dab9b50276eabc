/*
 * Builds a ScheduledCallManager from a Context, a VPSClient and an AppDatabase by calling the
 * Kotlin module singleton. Unlike the messaging bindings, it takes no CryptoManager directly.
 * create stores the three providers, and every get resolves them in that order and passes them to
 * the static provide method.
 */
package com.jalvodor.messenger.di;

import android.content.Context;
import com.jalvodor.messenger.data.local.AppDatabase;
import com.jalvodor.messenger.network.vps.VPSClient;
import com.jalvodor.messenger.service.ScheduledCallManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for {@link AppModule#provideScheduledCallManager}, in the shape Dagger generates for a module method (its
 * processor does not run over the Kotlin module in this build).
 */
public final class AppModule_ProvideScheduledCallManagerFactory implements Factory<ScheduledCallManager> {
  private final Provider<Context> contextProvider;

  /**
   * Resolving the VPSClient may in turn request a CryptoManager through that client's own binding.
   */
  private final Provider<VPSClient> vpsClientProvider;

  private final Provider<AppDatabase> databaseProvider;

  private AppModule_ProvideScheduledCallManagerFactory(Provider<Context> contextProvider, Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.vpsClientProvider = vpsClientProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ScheduledCallManager get() {
    // Nothing is cached, so each call resolves all three providers and runs the module method
    // again.
    return provideScheduledCallManager(contextProvider.get(), vpsClientProvider.get(), databaseProvider.get());
  }

  public static AppModule_ProvideScheduledCallManagerFactory create(Provider<Context> contextProvider, Provider<VPSClient> vpsClientProvider, Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideScheduledCallManagerFactory(contextProvider, vpsClientProvider, databaseProvider);
  }

  public static ScheduledCallManager provideScheduledCallManager(Context context, VPSClient vpsClient, AppDatabase database) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideScheduledCallManager(context, vpsClient, database));
  }
}
